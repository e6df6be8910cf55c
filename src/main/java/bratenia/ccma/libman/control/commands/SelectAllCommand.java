/*
 * Selects every row in the compound table's selection model when run; it keeps no state beyond its
 * tool.
 */
package bratenia.ccma.libman.control.commands;

import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Select All: selects every compound the compound table shows.
 */
public final class SelectAllCommand extends AbstractTask {
    private final LibmanTool context;

    public SelectAllCommand(LibmanTool context) {
        super(true, false);
        this.context = Preconditions.checkNotNull(context);
    }

    @Override
    public void run() {
        super.run();
        // Works on the table's selection model, so the compound selection changes through that
        // model's own listeners.
        context.getFileHandler().getSelectionModel().selectAll();
    }
}
