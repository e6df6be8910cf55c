package bratenia.utils.task;

import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.UndoableEdit;

/**
 * Base of the program's tasks and undoable commands. A task states whether it must run on the FX
 * thread and whether it is recorded for undo; an undoable command also runs in one of two
 * directions (forward, or undoing what a forward run did). Subclasses call super.run() first.
 * The reversing edit is made by copy(), which subclasses provide under one of several names.
 */
public abstract class AbstractTask implements UndoableEdit
{
    private final boolean fxThread;
    private volatile boolean undoable;
    private final boolean undoing;
    private volatile boolean cancelled;
    private volatile boolean noOp;
    private volatile boolean silent;
    private String undoName;
    private String redoName;

    protected AbstractTask(final boolean fxThread, final boolean undoable)
    {
        this(fxThread, undoable, false);
    }

    protected AbstractTask(final boolean fxThread, final boolean undoable, final boolean undoing)
    {
        this.fxThread = fxThread;
        this.undoable = undoable;
        this.undoing = undoing;
        this.undoName = getUndoMenuName();
        this.redoName = getRedoMenuName();
    }

    /** Checks the thread and clears the outcome of an earlier run. */
    @Override
    public void run()
    {
        if (fxThread)
        {
            FxThreads.checkFxThread(true);
        }
        cancelled = false;
        noOp = false;
    }

    /** True when the task must run on the FX thread. */
    public boolean isFxTask()
    {
        return fxThread;
    }

    @Override
    public boolean isUndoable()
    {
        return undoable;
    }

    public void setUndoable(final boolean undoable)
    {
        this.undoable = undoable;
    }

    /** True when this command runs in the undo direction. */
    public boolean isUndoing()
    {
        return undoing;
    }

    public boolean isReversed() { return isUndoing(); }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(final boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public boolean isCanceled() { return isCancelled(); }
    protected void setCanceled(final boolean cancel) { setCancelled(cancel); }
    public boolean isAborted() { return isCancelled(); }
    public void setAborted(final boolean aborted) { setCancelled(aborted); }

    /** Whether the run changed nothing, so the task is not kept for undo. */
    @Override
    public boolean isNoOp()
    {
        return noOp;
    }

    public void setNoOp(final boolean noOp)
    {
        this.noOp = noOp;
    }

    /** A silent run does not mark the document modified; a cancelled run is silent, as it changed nothing. */
    public boolean isSilent()
    {
        return silent || cancelled;
    }

    public void setSilent(final boolean silent)
    {
        this.silent = silent;
    }

    @Override
    public String getUndoName()
    {
        return undoName;
    }

    public void setUndoName(final String name)
    {
        this.undoName = name;
    }

    @Override
    public String getRedoName()
    {
        return redoName;
    }

    public void setRedoName(final String name)
    {
        this.redoName = name;
    }

    /** The menu names; a subclass may give them by overriding, read once by the constructor. */
    protected String getUndoMenuName() { return undoName; }
    protected String getRedoMenuName() { return redoName; }
    public void setUndoMenuName(final String name) { setUndoName(name); }
    public void setRedoMenuName(final String name) { setRedoName(name); }

    /**
     * The edit that reverses the run just made, or null when the task cannot be undone.
     * Subclasses override this or one of the names it hands on to, in this order.
     */
    @Override
    public UndoableEdit copy()
    {
        return createEdit();
    }

    public UndoableEdit createEdit() { return createInverse(); }
    public UndoableEdit createInverse() { return createOpposite(); }
    public UndoableEdit createOpposite() { return createUndoableEdit(); }
    public UndoableEdit createUndoableEdit() { return createUndoTask(); }

    public UndoableEdit createUndoTask()
    {
        return null;
    }

    /** A task to run after this one, for work done in stages; null when there is none. */
    public UndoableEdit getNextTask()
    {
        return null;
    }

    /** The command this one produced for recording in its place; null when there is none. */
    public UndoableEdit getResultCommand()
    {
        return null;
    }

    /**
     * Takes a later edit into this one; by default a later edit that canMerge accepts is dropped,
     * this edit already reversing to the earlier state.
     */
    @Override
    public boolean mergeWith(final UndoableEdit later)
    {
        return absorb(later);
    }

    public boolean absorb(final UndoableEdit later) { return canMerge(later); }

    public boolean canMerge(final UndoableEdit later)
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + (undoName != null ? "[" + undoName + "]" : "");
    }
}
