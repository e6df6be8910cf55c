/*
 * Moves the chart's zoom controller forward to the last undone zoom when its history allows it,
 * and otherwise only logs a warning. It must run on the FX thread.
 */
package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Redoes the last undone zoom.
 */
public final class RedoZoomAction extends AbstractTask {
    /** Context to zoom. */
    protected final SpectrumPlotCanvas chart;

    /**
     * @param chart
     *            the chart to zoom
     */
    public RedoZoomAction(SpectrumPlotCanvas chart) {
        super(true, false);

        Preconditions.checkArgument(chart != null);
        this.chart = chart;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(true);
        
        ZoomController controller = chart.getZoomController();
        // Checking canRedo first means an empty redo history produces a log warning and no call to
        // redo.
        if (controller.canRedo()) {
            controller.redo();
        } else {
            Log.log("WARNING: can't redo zoom--nothing to redo to!");
        }
    }
}
