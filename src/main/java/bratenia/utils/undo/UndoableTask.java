package bratenia.utils.undo;

import bratenia.utils.task.AbstractTask;

/** A task that may be handed to an undo-aware runner under its own type. */
public class UndoableTask extends AbstractTask
{
    public UndoableTask(final boolean fxThread, final boolean undoable)
    {
        super(fxThread, undoable);
    }
}
