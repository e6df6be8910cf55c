/*
 * Runs one update check: it refreshes the update feed, offers the newest compatible minor update,
 * and otherwise offers the newest major update. Minor update IDs the user chose to ignore are kept
 * one per line in a profile file. The time and license level of the last major offer are kept in a
 * preference. A class-wide flag keeps checks from overlapping. A null host marks an automatic
 * check from the daemon loop in start(); a non-null host marks a user request, which shows a delay
 * window, bypasses the ignore and timeout rules, and reports when nothing is available.
 */
package bratenia.ccma.application.updater;

import bratenia.ccma.application.Messages;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.events.Sleeper;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.UUID;

/** Checks the update server for software updates and offers them to the user.
 *  Minor updates the user chose to ignore are remembered, and a major update is offered again
 *  only after 30 days or when a newer major version appears.
 */
public final class UpdateChecker extends AbstractTask {
    /**
     * Shared by every instance and read or written only while holding the class lock.
     */
    private static boolean running = false;
    private final ApplicationContext host;

    public UpdateChecker(ApplicationContext host) {
        super(false, false);
        this.host = host;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(false);

        synchronized(UpdateChecker.class) {
            if(running) {
                Log.logFormat("WARNING: skipped %s because one is already running.\n",
                        new Object[]{getClass().getSimpleName()});
                // Returns before the try block, so the finally clause cannot clear the flag that
                // belongs to the check already running.
                return;
            }
            running = true;
        }

        // a delay dialog is shown only when the check was started from the application
        boolean headless = host == null;
        // Headless checks get DelayedWindow.EMPTY, so the close calls below need no null checks.
        DelayedWindow checkTimeout = headless
            ? DelayedWindow.EMPTY
            : DelayedWindow.create(Messages.checkUpdatesCommandDelayDialogText$, host.getStage());
        try {
            checkWithProgress(checkTimeout);
        } finally {
            // Runs even if the check throws, for example when saving the ignored list fails, so
            // the flag is always reset.
            checkTimeout.close();
            synchronized(UpdateChecker.class) {
                running = false;
            }
        }
    }

    private void checkWithProgress(DelayedWindow checkTimeout) {
        boolean userRequested = host != null;
        ModuleStage parent = host == null ? null : host.getStage();

        // first refresh the list of updates, then determine what the user can be offered
        UpdateFeed.refresh( ! AppContext.getInstance().isDevelopmentMode());
        UpdateInfo newestMajorUpdate = UpdateFeed.getNewestMajorUpdate();
        UpdateInfo newestMinorUpdate = UpdateFeed.getNewestMinorUpdate();
        boolean minorDisplayed = false;
        boolean majorDisplayed = false;

        if(newestMinorUpdate != null) {
            SortedSet ignoredUpdates = loadIgnored();
            boolean ignored = ignoredUpdates.contains(newestMinorUpdate.getId());
            
            if(userRequested || ! ignored) {
                // Closed before each dialog appears; close can therefore run several times in one
                // check, including once more in the finally clause of run.
                checkTimeout.close();
                // Returns true only when the ignore button is pressed, and that button exists only
                // when there is no parent window, that is, during automatic checks.
                boolean manifested = MinorUpdateDialog.show(parent, newestMinorUpdate);
                minorDisplayed = true;
                
                if(manifested) {
                    ignoredUpdates.add(newestMinorUpdate.getId());
                    saveIgnored(ignoredUpdates);
                    Log.log("Ignoring the Update '" + newestMinorUpdate.getId() + "' in future automatic checks.");
                }
            }
        }

        // Skipped once a minor dialog has been shown, so a single check shows at most one update
        // dialog.
        if(newestMajorUpdate != null && ! minorDisplayed) {
            int major = newestMajorUpdate.getLicenseLevel();
            long[] last = loadLastMajor();
            long currTime = System.currentTimeMillis();
            // The L suffix keeps the arithmetic in long: 30 * 86400 * 1000 = 2,592,000,000 ms,
            // which overflows int. With no saved value, last[0] is 0 and the timeout counts as
            // expired.
            boolean timeoutExpired = currTime > last[0] + 30L * 86400 * 1000; // 30 days 
            // A major update at a higher license level than the one last offered is shown again at
            // once, without waiting out the timeout.
            boolean updatedMajor = last[1] < major;

            if(userRequested || (timeoutExpired || updatedMajor)) {
                checkTimeout.close();
                MajorUpdateDialog.show(parent, newestMajorUpdate);
                majorDisplayed = true;
                // Recorded only when the dialog was actually shown.
                saveLastMajor(System.currentTimeMillis(), major);
            }
        }

        if(userRequested && ! minorDisplayed && ! majorDisplayed) {
            checkTimeout.close();
            MessageDialog.showOk(host.getStage(), 
                    Messages.checkUpdatesCommandNoUpdatesDialogText$, Messages.checkUpdatesCommandNoUpdatesDialogTitle$, 
                    MessageDialog.INFO_ICON, true);
        }
    }

    private static void saveLastMajor(long timestamp, int licenseLevel) {
        // Stored as "timestamp,level", for example "12345,3".
        Preferences.setString("platform.updater.last.major", timestamp + "," + licenseLevel);
    }

    private static long[] loadLastMajor() {
        long[] ret = new long[]{0L, 0L};
        String buff = Preferences.getString("platform.updater.last.major");
        // Whitespace around the comma is tolerated. A wrong token count or a number that does not
        // parse leaves {0, 0}.
        String[] toks = buff.split("\\s*,\\s*");
        if(toks.length == 2) {
            try {
                long first = Long.parseLong(toks[0]);
                long second = Long.parseLong(toks[1]);
                ret[0] = first;
                ret[1] = second;
            } catch(NumberFormatException ex) {
                // intentionally empty
            }
        }
        return ret;
    }

    private static void saveIgnored(SortedSet ignored) {
        Path path = ProfilePaths.ignoredUpdatesPath();
        StringBuffer bfr = new StringBuffer();
        for(Iterator iter = ignored.iterator(); iter.hasNext();) {
            UUID uuid = (UUID)iter.next();
            bfr.append("" + uuid.toString() + FileUtils.LINE_SEPARATOR);
        }

        try {
            FileUtils.writeString(path, StandardCharsets.UTF_8, bfr.toString());
        } catch(Exception ex) {
            // Wrapped unchecked, so the failure propagates out of the check after the ignore
            // choice was made.
            throw new RuntimeException(ex);
        }
    }

    /** Loads the updates that have been ignored. */
    private static SortedSet loadIgnored() {
        SortedSet ignored = Sets.newTreeSet();
        // load the updates that were previously ignored
        Path path = ProfilePaths.ignoredUpdatesPath();
        try {
            // Reads at most 1024 * 1024 = 1,048,576 characters.
            String buff = FileUtils.readChars(path, StandardCharsets.UTF_8, 1024 * 1024);
            String[] toks = buff.split("\\s+");
            for(String tok : toks) {
                UUID uuid = UUID.fromString(tok);
                ignored.add(uuid);
            }
        } catch(Throwable t) {
            Log.log("ERROR: couldn't parse ignored updates file. Deleting it!.");
            FileUtils.deleteFile(path);
            ignored = Sets.newTreeSet(); // reset the set to empty
        }
        return ignored;
    }

    public static final void start() {
        // checks for updates in the background, at most once a day, while automatic checks are enabled
        Thread updater = new NamedThread("Updater Thread") {
            @Override
            public void run() {
                try {
                    Sleeper.sleep(4000L); // wait a little after launch before the first check
                    while(isAutoCheckEnabled()) {
                        long now = System.currentTimeMillis();
                        // One day is 86,400,000 ms. When the preference holds 0, sleepTime is
                        // negative and the check runs at once.
                        long nextCheckTime = Preferences.getLong("platform.updater.last.checked") + 24 * 60 * 60 * 1000;
                        long sleepTime = nextCheckTime - now;
                        if(sleepTime > 0) {
                            Sleeper.sleep(sleepTime);
                        }
                        if(isAutoCheckEnabled()) { // have to poll again in case disabled while sleeping
                            new UpdateChecker(null).run();
                            // Recorded after every run, including a run that was skipped because
                            // another check was in progress.
                            Preferences.setLong("platform.updater.last.checked", System.currentTimeMillis());
                        }
                    }
                } catch(Throwable t) {
                    Log.logWithCause("Unexpected ERROR has killed the Updater Thread: ", t);
                }
                Log.log("Quitting updater thread");
            }
        };
        // A daemon thread, so it does not keep the JVM alive at exit.
        updater.setDaemon(true);
        updater.start();
    }

    private final static boolean isAutoCheckEnabled() {
        return Preferences.getBoolean("platform.updater.check.automatically");
    }
}
