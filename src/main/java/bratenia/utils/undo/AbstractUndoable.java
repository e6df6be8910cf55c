package bratenia.utils.undo;

import bratenia.utils.task.AbstractTask;

/** Base of the simulator's undoable actions: createInverse() reverses, merge(Undoable) folds. */
public abstract class AbstractUndoable extends AbstractTask implements Undoable
{
    protected AbstractUndoable(final boolean fxThread, final boolean undoable, final boolean undo)
    {
        super(fxThread, undoable, undo);
    }

    /** True when this action runs in the undo direction. */
    public boolean isUndo()
    {
        return isUndoing();
    }

    @Override
    public Undoable createInverse()
    {
        return null;
    }

    /** Folds a later action into this one; false when it cannot. */
    public boolean merge(final Undoable other)
    {
        return false;
    }

    @Override
    public boolean mergeWith(final UndoableEdit later)
    {
        return later instanceof Undoable && merge((Undoable) later);
    }
}
