/*
 * Starts an UpdateRefCompsTask on a named background thread, so run returns at once and the FX
 * thread is not blocked.
 */
package bratenia.ccma.libman.control.commands.batch;

import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.refcomps.update.UpdateRefCompsTask;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Update reference compounds: asks, then installs the newest reference packs off the FX thread.
 */
public final class UpdateRefCompsCommand extends AbstractTask {
    private final LibmanTool context;

    public UpdateRefCompsCommand(LibmanTool context) {
        super(true, false);
        this.context = Preconditions.checkNotNull(context);
    }

    @Override
    public void run() {
        super.run();
        // The task is built with null and true, and no reference to the thread is kept.
        new NamedThread("libman-update-refcomps", new UpdateRefCompsTask(null, true)).start();
    }
}
