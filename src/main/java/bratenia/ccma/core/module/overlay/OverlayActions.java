package bratenia.ccma.core.module.overlay;

import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlaySession;

/**
 * The session of an overlay graph under the name the module windows extend it by: its zoom,
 * file, sidebar and view actions.
 */
public class OverlayActions extends OverlaySession
{
    public OverlayActions(final OverlayContext context)
    {
        super(context);
    }
}
