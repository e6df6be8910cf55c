package bratenia.ccma.app.workspace.overlay;

import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlaySession;

/**
 * The options and actions of a window that shows overlays, under the name the Compound Builder
 * gives its session.
 */
public class OverlayOptions extends OverlaySession
{
    public OverlayOptions(final OverlayContext context)
    {
        super(context);
    }
}
