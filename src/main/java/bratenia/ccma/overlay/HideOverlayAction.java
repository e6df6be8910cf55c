package bratenia.ccma.overlay;

import bratenia.utils.events.FxThreads;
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
        final OverlayState state = context.getState();
        final OverlayModel overlays = state.getOverlays();
        // Under an update, as AddOverlayTask changes overlays; it ends after the legend's listeners, told on a later FX turn, heard of the removal.
        state.beginUpdate(getClass().getName());
        try {
            if (overlay == null) {
                overlays.clear();
            } else {
                overlays.removeOverlay(overlay);
            }
        } finally {
            FxThreads.runLater(() -> state.endUpdate(getClass().getName()));
        }
    }
}
