package bratenia.ccma.overlay;

import bratenia.ccma.graph.view.ZoomActions;

/**
 * The actions of a graph that shows overlays: its zoom, file, sidebar and view actions, bound to
 * the {@link OverlayContext} that owns them.
 */
public class OverlaySession extends ZoomActions
{
    public OverlaySession(final OverlayContext context)
    {
        super(context);
    }
}
