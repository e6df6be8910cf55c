package bratenia.ccma.profiler.cache.commands.edit;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs several undoable edits as one: undo reverts them in the opposite order, under the name of
 * the first.
 */
public class CombinedCommand extends AbstractTask {
    private final ApplicationContext owner;
    private final List<UndoableEdit> edits;
    private final List<UndoableEdit> inverses = Lists.newArrayList();

    public CombinedCommand(ApplicationContext owner, UndoableEdit... edits) {
        this(owner, false, edits);
    }

    private CombinedCommand(ApplicationContext owner, boolean quiet, UndoableEdit... edits) {
        super(true, true, quiet);
        Preconditions.checkNotNull(owner);
        this.owner = owner;
        this.edits = Lists.newArrayList();
        for (UndoableEdit edit : edits) {
            if (edit != null) {
                this.edits.add(edit);
            }
        }
        if (!this.edits.isEmpty() && this.edits.get(0) instanceof AbstractTask) {
            setUndoName(((AbstractTask) this.edits.get(0)).getUndoName());
            setRedoName(((AbstractTask) this.edits.get(0)).getRedoName());
        }
    }

    /**
     * Combines the given edits (nulls are left out).
     *
     * @param batch whether the edits touch several compounds; kept for the name of the edit
     */
    public static CombinedCommand combine(ApplicationContext owner, boolean batch, UndoableEdit... edits) {
        return new CombinedCommand(owner, edits);
    }

    @Override
    public void run() {
        super.run();
        inverses.clear();
        for (UndoableEdit edit : edits) {
            edit.run();
            UndoableEdit inverse = edit instanceof AbstractTask ? ((AbstractTask) edit).getNextTask() : edit.copy();
            if (inverse != null) {
                inverses.add(0, inverse);
            }
        }
        setNoOp(edits.isEmpty());
    }

    /** A later combination merges into this one when each of its edits merges into this one's, as the moves of one drag. */
    @Override
    public boolean canMerge(UndoableEdit later) {
        if (edits.isEmpty() || !(later instanceof CombinedCommand) || ((CombinedCommand) later).edits.size() != edits.size()) {
            return false;
        }
        for (int i = 0; i < edits.size(); i++) {
            if (!edits.get(i).mergeWith(((CombinedCommand) later).edits.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public UndoableEdit getNextTask() {
        CombinedCommand command = new CombinedCommand(owner, !isReversed(), inverses.toArray(new UndoableEdit[0]));
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }
}
