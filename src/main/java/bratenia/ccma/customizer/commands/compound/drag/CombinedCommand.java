package bratenia.ccma.customizer.commands.compound.drag;

import bratenia.ccma.customizer.MainWindow;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs several edits of the Compound Builder's compound as one, under the names of the first: undo
 * reverts them in the opposite order, and the steps of one drag merge into one undo step.
 */
public final class CombinedCommand extends AbstractTask
{
    private final List<UndoableEdit> edits;

    private CombinedCommand(final List<UndoableEdit> edits, final boolean undoing)
    {
        super(true, true, undoing);
        this.edits = edits;
        if (!edits.isEmpty())
        {
            setUndoName(edits.get(0).getUndoName());
            setRedoName(edits.get(0).getRedoName());
        }
        setNoOp(edits.isEmpty());
    }

    /**
     * Combines the given edits (nulls are left out).
     *
     * @param batch whether several peaks are edited; the names of the first edit are kept
     */
    public static CombinedCommand combine(final MainWindow owner, final boolean batch, final UndoableEdit... edits)
    {
        Preconditions.checkNotNull(owner);
        final List<UndoableEdit> list = Lists.newArrayList();
        for (final UndoableEdit edit : edits)
        {
            if (edit != null)
            {
                list.add(edit);
            }
        }
        return new CombinedCommand(list, false);
    }

    @Override
    public void run()
    {
        super.run();
        for (final UndoableEdit edit : edits)
        {
            edit.run();
        }
    }

    @Override
    public UndoableEdit copy()
    {
        final List<UndoableEdit> inverses = Lists.newArrayList();
        for (final UndoableEdit edit : edits)
        {
            inverses.add(0, edit.copy());
        }
        final CombinedCommand inverse = new CombinedCommand(inverses, !isUndoing());
        inverse.setUndoName(getUndoName()); // its first edit is this one's last: the names stay this one's
        inverse.setRedoName(getRedoName());
        return inverse;
    }

    /** A later step of the same drag merges when its first edit merges into this one's; edits that do not merge are appended. */
    @Override
    public boolean mergeWith(final UndoableEdit later)
    {
        if (!(later instanceof CombinedCommand) || ((CombinedCommand) later).edits.size() != edits.size())
        {
            return false;
        }
        for (int i = 0; i < edits.size(); i++)
        {
            if (!edits.get(i).mergeWith(((CombinedCommand) later).edits.get(i)))
            {
                if (i == 0)
                {
                    return false;
                }
                edits.addAll(((CombinedCommand) later).edits.subList(i, edits.size()));
                return true;
            }
        }
        return true;
    }
}
