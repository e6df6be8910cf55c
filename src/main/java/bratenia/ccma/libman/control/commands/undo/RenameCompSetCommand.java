package bratenia.ccma.libman.control.commands.undo;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.d.b.a.undo.EditNameCommand;
import bratenia.ccma.d.b.a.undo.RenameEdit;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibmanTool;

/**
 * Rename set. Given the set as the library holds it, it starts editing the name in the set list;
 * given a copy under a new name, as the edited cell commits it, it renames the set, undoably.
 */
public final class RenameCompSetCommand extends RenameEdit {
    public RenameCompSetCommand(LibmanTool context, CompoundSet set) {
        super(context, set);
    }

    @Override
    public void run() {
        final CompoundSet set = getSet();
        if (LibraryDatabase.getSetLibrary().containsSet(set.getUuid())
            && set.equals(LibraryDatabase.getSetLibrary().getSet(set.getUuid()))) {
            setUndoable(false);
            new EditNameCommand(context, set).run();
        } else {
            super.run();
        }
    }
}
