/*
 * Resets the chart's zoom controller to ZoomRange.FULL as a SINGLE zoom, on the FX thread, unless
 * the controller already reports a full view.
 */
package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Zooms out to the full view.
 */
public final class ZoomOutFullAction extends AbstractTask {
    /**
     * The chart whose zoom controller is reset; the constructor's check ensures it is never null.
     */
    private final SpectrumPlotCanvas chart;

    /**
     * @param chart
     *            the chart to zoom
     */
    public ZoomOutFullAction(SpectrumPlotCanvas chart) {
        super(true, false);
        
        Preconditions.checkArgument(chart != null);
        this.chart = chart;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(true);

        // change the zoom range if not max zoom already
        ZoomController controller = chart.getZoomController();
        // At full view, no applyZoom call is made at all; only a warning is logged.
        if (!controller.isFullView()) {
            controller.applyZoom(ZoomRange.FULL, ZoomMode.SINGLE, true);
        } else {
            Log.log("WARNING: can't zoom out fully--already at max zoom!");
        }
    }
}
