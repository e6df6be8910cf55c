/*
 * Builds an undoable edit that replaces a list set with a version holding extra members. create
 * merges the new compounds into a copy of the current members. run writes the merged set to the
 * set library unless nothing changed. copy swaps the before and after sets, so the reverse edit
 * writes the old members back.
 */
package bratenia.ccma.libman.operations.library.undo;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Adds compounds to a list set (Add to set, or compounds dropped on a set); its copy puts the set
 * back as it was.
 */
public final class AddToCompoundSetCommand extends AbstractTask {
    private final LibmanTool context;
    private final ListCompoundSet before;
    private final ListCompoundSet after;

    private AddToCompoundSetCommand(LibmanTool context, ListCompoundSet before, ListCompoundSet after, boolean undoing) {
        super(true, true, undoing);
        this.context = context;
        this.before = before;
        this.after = after;
        setUndoName(LibManResources.addToCSUndoMenuName$);
        setRedoName(LibManResources.addToCSRedoMenuName$);
    }

    /**
     * @param compounds the compounds: library compounds, compound keys or UUID strings
     */
    public static AddToCompoundSetCommand create(LibmanTool context, CompoundSet set, Set compounds) {
        // Only list sets take members; any other set fails here with IllegalArgumentException.
        Preconditions.checkArgument(set instanceof ListCompoundSet, "compounds can only be added to a list set");
        final ListCompoundSet listSet = (ListCompoundSet) set;
        // Working on a copy leaves the library's set untouched until run, and duplicates collapse
        // in the HashSet.
        final Set members = new HashSet(listSet.getMembers());
        for (Object o : compounds) {
            members.add(toMember(o));
        }
        // The new set keeps the old set's UUID and name, so it stands for the same set in the
        // library.
        return new AddToCompoundSetCommand(Preconditions.checkNotNull(context), listSet,
            new ListCompoundSet(listSet.getUuid(), listSet.getName(), members), false);
    }

    /**
     * Compound2 and CompoundKey give their key. Anything else is read as a UUID string, and a UUID
     * the compound library does not know becomes a bare Compound with 0L and an empty name. A
     * malformed string throws IllegalArgumentException from UUID.fromString.
     */
    private static Compound toMember(Object o) {
        if (o instanceof Compound2) {
            return Compound.of(((Compound2) o).getKey());
        }
        if (o instanceof CompoundKey) {
            return Compound.of((CompoundKey) o);
        }
        final UUID uuid = UUID.fromString(o.toString());
        final CompoundKey key = LibraryDatabase.getCompoundLibrary().getCompoundByUuid(uuid);
        return key == null ? new Compound(uuid, 0L, "") : Compound.of(key);
    }

    @Override
    public void run() {
        super.run();
        // For example, members {a,b} plus {b} give {a,b}: the edit is a no-op and nothing is
        // written.
        setNoOp(before.getMembers().equals(after.getMembers()));
        if (!isNoOp()) {
            LibraryDatabase.getSetLibrary().updateSet(after, "libman.undoable.change");
        }
    }

    @Override
    public UndoableEdit copy() {
        // Example: with before {a,b} and after {a,b,c}, the copy writes {a,b}, and its own copy
        // writes {a,b,c} again.
        return new AddToCompoundSetCommand(context, after, before, !isUndoing());
    }
}
