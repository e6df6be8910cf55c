/*
 * Looks up the set's row in the Library Manager's set list. If the set is shown and editable, it
 * selects the row, scrolls it into view, focuses the list and opens the row's editor; otherwise
 * the task ends cancelled and nothing changes.
 */
package bratenia.ccma.d.b.a.undo;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Starts editing the name of a set in place, in the Library Manager's set list; committing the
 * edit renames the set.
 */
public final class EditNameCommand extends AbstractTask {
    private final LibmanTool context;
    private final CompoundSet set;

    public EditNameCommand(LibmanTool context, CompoundSet set) {
        super(true, false);
        this.context = Preconditions.checkNotNull(context);
        this.set = Preconditions.checkNotNull(set);
    }

    @Override
    public void run() {
        super.run();
        final CompoundSetListView list = context.getCompoundSetPanel();
        final int index = list.getItems().indexOf(set);
        // indexOf gives -1 when the set is not in the list, so a set that is not shown, or one
        // that is read-only, cancels the task.
        setCancelled(index < 0 || !set.isEditable());
        if (!isCancelled()) {
            list.getSelectionModel().clearAndSelect(index);
            list.scrollTo(index);
            list.requestFocus();
            list.edit(index);
        }
    }
}
