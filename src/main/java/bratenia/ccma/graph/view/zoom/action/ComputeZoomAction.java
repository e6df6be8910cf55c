/*
 * Shows a ZoomCalculator prompt for a graph view while that view's graph state is locked. If the
 * prompt is not cancelled, its result is cast to a ZoomRange and queued to be applied as a SINGLE
 * zoom.
 */
package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.zoom.ZoomCalculator;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Prompts for a zoom range and applies it.
 */
public final class ComputeZoomAction extends AbstractTask {
    /** Context to zoom. */
    protected final GraphView context;

    /**
     * @param context
     *            the chart to zoom
     */
    public ComputeZoomAction(GraphView context) {
        super(false, false);

        Preconditions.checkArgument(context != null);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        
        GraphState state = context.getGraphModelProvider();
        // The class name is the lock owner tag, and the same string must be passed to both lock
        // and unlock.
        final String blame = getClass().getName();
        try {
            state.lock(blame);

            // zoom prompt
            ButtonDialog prompt = new ZoomCalculator(context).prompt();
            // A cancelled prompt leaves the zoom unchanged, and the finally block still releases
            // the lock.
            if (!prompt.isCancelled()) {
                final ZoomRange range = (ZoomRange) prompt.getResult();
                // This run does not assert the FX thread, so the chart change is posted through
                // FxThreads.runLater instead of being applied directly.
                FxThreads.runLater(() -> context.getSpectrumView().getZoomController().applyZoom(range, ZoomMode.SINGLE, true));
            }
        } finally {
            state.unlock(blame);
        }
    }
}
