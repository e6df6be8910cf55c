package bratenia.ccma.core.module.overlay;

import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.app.workspace.overlay.OverlayOptions;

/**
 * The session of an overlay graph under the name the module windows extend it by: its zoom,
 * file, sidebar and view actions.
 */
public class OverlayActions extends OverlayOptions
{
    public OverlayActions(final OverlayContext context)
    {
        super(context);
    }

    /** Brings the enabled state of the actions up to date with the module's state; on the JavaFX thread. */
    protected void refresh()
    {
        updateActions();
    }

    /** Queues {@link #refresh()} on the JavaFX thread, after the change that called it, for the objects that watch the module's state. */
    public final void refreshLater()
    {
        bratenia.utils.events.FxThreads.runLater(this::refresh);
    }
}
