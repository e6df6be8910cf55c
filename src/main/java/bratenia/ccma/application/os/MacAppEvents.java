/*
 * Bridges macOS quit and open-file events from both the JavaFX glass application and the AWT
 * Desktop into the program. install() wraps the existing glass handler so that quit still reaches
 * it, while open-file events from either source end in openFiles(). Until flushPending() runs,
 * openFiles() only buffers paths in pendingFiles; the flush hands that buffer on and switches
 * openFiles() to parsing files into commands and executing them at once. disable() turns
 * openFiles() into a no-op, and filesOpened records whether any command ran.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.sun.glass.ui.Application;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class MacAppEvents {

    /**
     * Set only after at least one parsed command has executed; hasOpenedFiles() reads it on the FX
     * thread.
     */
    private static boolean filesOpened = false;
    // Collects files to open until flushPending() runs; null afterwards.
    private static List pendingFiles = new ArrayList<>();
    /**
     * Once disable() sets it, it stays true, and openFiles() then neither buffers nor opens
     * anything.
     */
    private static boolean disabled;

    private MacAppEvents() {
        throw new UnsupportedOperationException();
    }

    // Routes the platform's quit and open-file events through this class.
    public static void install() {
        assert Platform2.isFxThread();
        // A one-element array lets the lambdas below read the original glass handler, which is
        // captured inside the runOnFxThread call rather than assigned directly.
        final Application.EventHandler[] handlers = new Application.EventHandler[1];
        FxThreads.runOnFxThread(() -> {
            handlers[0] = Application.GetApplication().getEventHandler();
            Application.GetApplication().setEventHandler(new Application.EventHandler() {
                @Override
                public void handleQuitAction(Application app, long time) {
                    handlers[0].handleQuitAction(app, time);
                }

                @Override
                public void handleOpenFilesAction(Application application, long time, String[] fileStrings) {
                    List<Path> files = new ArrayList<>();
                    for (String fileString : fileStrings) {
                        files.add(Paths.get(fileString));
                    }

                    openFiles(files);
                }

            });
        });

        Desktop desktop = Desktop.getDesktop();
        desktop.disableSuddenTermination();

        // The quit itself is decided by the original handler on the FX thread.
        desktop.setQuitHandler((event, quitResponse) -> {
            quitResponse.cancelQuit();
            FxThreads.runLater(() -> handlers[0].handleQuitAction(
                    Application.GetApplication(),
                    System.currentTimeMillis()));
        });

        desktop.setOpenFileHandler((OpenFilesEvent event)-> {
            // AWT open events are acted on only after the buffer has been flushed; before that
            // they are dropped, not added to pendingFiles. Entries from getFiles() that are not
            // File objects are skipped.
            if (pendingFiles == null) {
                List<Path> files = new ArrayList<>();
                for (Object file : event.getFiles()) {
                    if (file instanceof File) {
                        files.add(((File) file).toPath());
                    }
                }
                openFiles(files);
            }
        });
    }

    public static void flushPending(boolean openLastFileOnly) {
        FxThreads.runOnFxThread(() -> {
            // The buffer is copied and then set to null, so from here on openFiles() executes
            // files immediately instead of buffering them.
            final List pending = new ArrayList(pendingFiles);
            pendingFiles = null;

            if (! openLastFileOnly) {
                openFiles(pending);
            }
        });
    }

    public static void disable() {
        disabled = true;
    }

    public static boolean hasOpenedFiles() {
        assert Platform2.isFxThread();
        return filesOpened;
    }

    private static void openFiles(List files) {
        if (! disabled) {
            if (pendingFiles != null) {
                pendingFiles.addAll(files);
            } else {
                List<Command> commands = CommandParser.parse(files);
                // Paths are joined with single spaces for the log, e.g. /a and /b become "/a /b".
                String joinedParams = Joiner.on(' ').join(files);
                // A null parse result is only logged as a warning; an empty list opens nothing and
                // leaves filesOpened unchanged.
                if (commands == null) {
                    Log.log("WARNING: macutils couldn't openFiles: " + joinedParams);
                } else if (! commands.isEmpty()) {
                    Log.log("[macutils open files: '" + joinedParams + "']");
                    for (Command command : commands) {
                        command.execute();
                    }
                    filesOpened = true;
                }
            }
        }
    }
}
