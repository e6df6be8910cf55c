package bratenia.ccma.libman.control.commands.debug;

import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

/**
 * Debug: shuts the library database down under the running program, so that the error paths of
 * every library user can be tried.
 */
public final class BreakDbCommand extends AbstractTask {
    private final LibmanTool context;

    public BreakDbCommand(LibmanTool context) {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        new NamedThread("libman-break-db", () -> LibraryDatabase.getInstance().close()).start();
    }
}
