package bratenia.ccma.d.b.a.undo;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Gives a set of the library its new name (the set holding it); its copy gives back the old one. A
 * set just made by New set absorbs it, so that making and naming it are one undo step.
 */
public class RenameEdit extends AbstractTask {
    protected final LibmanTool context;
    private final CompoundSet renamed;
    private CompoundSet previous;

    public RenameEdit(LibmanTool context, CompoundSet renamed) {
        this(context, renamed, false);
    }

    protected RenameEdit(LibmanTool context, CompoundSet renamed, boolean undoing) {
        super(true, true, undoing);
        this.context = Preconditions.checkNotNull(context);
        this.renamed = Preconditions.checkNotNull(renamed);
        setUndoName(LibManResources.renameCSUndoMenuName$);
        setRedoName(LibManResources.renameCSRedoMenuName$);
    }

    protected final CompoundSet getSet() {
        return renamed;
    }

    @Override
    public void run() {
        super.run();
        final SetLibrary library = LibraryDatabase.getSetLibrary();
        previous = library.getSet(renamed.getUuid());
        if (previous.equals(renamed)) {
            setNoOp(true);
            return;
        }
        library.updateSet(renamed, "libman.undoable.change");
        if (previous.equals(context.getSelection().getActiveCompoundSet())) {
            context.getSelection().setActiveCompoundSet(renamed);
        }
    }

    @Override
    public UndoableEdit copy() {
        return previous == null ? null : new RenameEdit(context, previous, !isUndoing());
    }
}
