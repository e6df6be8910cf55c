package bratenia.ccma.common.gui.overlay;

import bratenia.ccma.core.module.graph.undo.UndoSupport;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the enabled state of an overlay module's actions up to date: subclasses watch the module's
 * state and call {@link #updateState(boolean)}. Edits pushed here run in the module and then
 * update the actions too.
 */
public abstract class StateUpdaterBase implements UndoSupport
{
    private final OverlayContext context;
    private boolean disposed;
    /** The reverses of the edits done, and of those undone; the last first. */
    private final Deque<UndoableEdit> undoStack = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoStack = new ArrayDeque<>();
    /** The task this support is handing to the module right now. */
    private Runnable handing;
    /** The reverse the last push recorded, while it is the last entry: the later steps of its drag merge into it. */
    private UndoableEdit pushed;

    protected StateUpdaterBase(final OverlayContext context)
    {
        this.context = Preconditions.checkNotNull(context);
    }

    /** @return the state watched: the module's overlay state */
    protected final Object getSource()
    {
        return context.getState();
    }

    /**
     * Updates the actions' state.
     * @param force whether to update even after disposal, such as for a final refresh
     */
    protected void updateState(final boolean force)
    {
        final Object actions = context.getOverlayActions();
        if ((force || !disposed) && actions instanceof OverlayActions)
            ((OverlayActions) actions).refreshLater();
    }

    @Override
    public void push(final UndoableEdit edit)
    {
        Preconditions.checkNotNull(edit);
        run(edit);
        run(() -> {
            // One drag, one undo entry: a step that the entry of its drag's first step takes in is not recorded apart
            if (pushed != null && pushed == undoStack.peekFirst() && !edit.isCancelled() && !edit.isNoOp() && pushed.mergeWith(edit))
                return;
            if (record(edit, undoStack))
            {
                pushed = undoStack.peekFirst();
                redoStack.clear();
            }
        });
        run(() -> updateState(false)); // once the edit is recorded
    }

    @Override
    public void undo()
    {
        step(undoStack, redoStack);
    }

    @Override
    public void redo()
    {
        step(redoStack, undoStack);
    }

    @Override
    public boolean canUndo()
    {
        return !undoStack.isEmpty();
    }

    @Override
    public boolean canRedo()
    {
        return !redoStack.isEmpty();
    }

    /** Forgets the edits recorded, as when another document is shown. */
    public final void clearHistory()
    {
        undoStack.clear();
        redoStack.clear();
    }

    /** Runs the last reverse of one stack and records its own reverse on the other. */
    private void step(final Deque<UndoableEdit> from, final Deque<UndoableEdit> to)
    {
        final UndoableEdit reverse = from.pollFirst();
        if (reverse == null)
            return;
        pushed = null;
        run(reverse);
        run(() -> record(reverse, to));
        run(() -> updateState(false));
    }

    private void run(final Runnable task)
    {
        handing = task;
        try
        {
            context.execute(task);
        }
        finally
        {
            handing = null;
        }
    }

    /** @return whether the module is given the task by this support, which records it itself */
    public boolean isHanding(final Runnable task)
    {
        return task == handing;
    }

    /** Keeps the reverse of an edit that ran and changed something; true when one was kept. */
    private static boolean record(final UndoableEdit edit, final Deque<UndoableEdit> stack)
    {
        if (edit.isCancelled() || edit.isNoOp() || !edit.isUndoable())
            return false;
        final UndoableEdit reverse = edit.copy();
        if (reverse == null)
            return false;
        stack.addFirst(reverse);
        return true;
    }

    public void dispose()
    {
        disposed = true;
        undoStack.clear();
        redoStack.clear();
    }
}
