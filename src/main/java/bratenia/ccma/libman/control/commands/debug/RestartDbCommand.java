/*
 * Reopens the library database on a background thread and reports the State that open() returns in
 * an information dialog shown on the FX thread.
 */
package bratenia.ccma.libman.control.commands.debug;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

/**
 * Debug: closes the library database and opens it again, reloading the compounds and sets.
 */
public final class RestartDbCommand extends AbstractTask {
    private final LibmanTool context;

    public RestartDbCommand(LibmanTool context) {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        new NamedThread("libman-restart-db", () -> {
            // This runs off the calling thread, so the reload does not block it; the returned
            // state goes into the message as it is.
            final LibraryDatabase.State state = LibraryDatabase.getInstance().open();
            final String text = LibManResources.printf(LibManResources.debugRestartDbResult$, state);
            FxThreads.runLater(() -> MessageDialog.showInfo(context.getStage(), text, LibManResources.debugMenuName$, true));
        }).start();
    }
}
