package bratenia.ccma.common.gui.overlay;

import bratenia.ccma.core.module.graph.undo.UndoSupport;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Keeps the enabled state of an overlay module's actions up to date: subclasses watch the module's
 * state and call {@link #updateState(boolean)}. Edits pushed here run in the module and then
 * update the actions too.
 */
public abstract class StateUpdaterBase implements UndoSupport
{
    private final OverlayContext context;
    private boolean disposed;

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
        context.execute(edit);
        updateState(false);
    }

    public void dispose()
    {
        disposed = true;
    }
}
