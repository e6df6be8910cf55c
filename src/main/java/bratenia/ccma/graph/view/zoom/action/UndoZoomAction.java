/*
 * Moves the chart's zoom controller back to the previous zoom when its history allows it, and
 * otherwise only logs a warning. It must run on the FX thread.
 */
package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Undoes the last zoom.
 */
public final class UndoZoomAction extends AbstractTask {
    /** Context to zoom. */
    protected final SpectrumPlotCanvas chart;

    /**
     * @param chart
     *            the chart to zoom
     */
    public UndoZoomAction(SpectrumPlotCanvas chart) {
        super(true, false);
        
        Preconditions.checkArgument(chart != null);
        this.chart = chart;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(true);

        ZoomController controller = chart.getZoomController();
        // Checking canUndo first means that running with no zoom history only logs and leaves the
        // zoom as it is.
        if (controller.canUndo()) {
            controller.undo();
        } else {
            Log.log("WARNING: can't undo zoom--nothing to undo to!");
        }

    }
}
