package bratenia.ccma.overlay;

import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Removes one overlay, or all of them, from a graph.
 */
public final class HideOverlayAction extends AbstractTask {
    private final OverlayContext context;
    private final Overlay overlay;

    /** Removes every overlay. */
    public HideOverlayAction(final OverlayContext context) {
        this(context, null);
    }

    public HideOverlayAction(final OverlayContext context, final Overlay overlay) {
        super(true, false);
        Preconditions.checkArgument(context != null);
        this.context = context;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        super.run();
        final OverlayModel overlays = context.getState().getOverlays();
        if (overlay == null) {
            overlays.clear();
        } else {
            overlays.removeOverlay(overlay);
        }
    }
}
