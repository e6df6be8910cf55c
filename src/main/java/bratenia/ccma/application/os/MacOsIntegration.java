package bratenia.ccma.application.os;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.modules.commands.LauncherModule;
import bratenia.utils.events.FxThreads;

/** Joins the program to macOS: open-file and quit events, and the start of an application bundle. */
public final class MacOsIntegration {
    private MacOsIntegration() {}

    /** Starts taking the OS's open-file and quit events (files are held until {@link #start}). */
    public static void initialize() {
        FxThreads.runAndWait(MacAppEvents::install);
    }

    /**
     * Opens the files the OS handed over during startup, or drops them when a session was restored;
     * a bundle started without files shows the launcher.
     */
    public static void start(boolean autoSavesRestored) {
        MacAppEvents.flushPending(autoSavesRestored);
        FxThreads.runOnFxThread(() -> {
            if (!autoSavesRestored && isAppBundleLaunch() && !MacAppEvents.hasOpenedFiles())
                new LauncherModule().execute();
        });
    }

    public static void shutdown() {
        MacAppEvents.disable();
    }

    /** True when the program runs from inside an application bundle (…/Name.app/Contents/…). */
    public static boolean isAppBundleLaunch() {
        return ProfilePaths.programDirectory().toAbsolutePath().toString().contains(".app/Contents");
    }
}
