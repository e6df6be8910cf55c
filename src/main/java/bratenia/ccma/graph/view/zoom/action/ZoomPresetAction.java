package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Zooms in or out by one step along one axis.
 */
public final class ZoomPresetAction extends AbstractTask {
    private final SpectrumPlotCanvas chart;
    private final boolean zoomIn;
    private final boolean horizontal;

    /**
     * @param chart
     *            the chart to zoom
     * @param zoomIn
     *            zoom in when true, out otherwise
     * @param horizontal
     *            which axis to zoom
     */
    public ZoomPresetAction(SpectrumPlotCanvas chart, boolean zoomIn, boolean horizontal) {
        super(true, false);

        Preconditions.checkArgument(chart != null);
        this.chart = chart;
        this.zoomIn = zoomIn;
        this.horizontal = horizontal;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(true);
        
        ZoomController controller = chart.getZoomController();
        // zoom step
        final double sign = zoomIn ? 0.5 : -1.0001;

        boolean canzoom = zoomPreset(chart, zoomIn, horizontal);
        if (canzoom) {
            // horizontal maps to zoomY and the vertical case to zoomX, matching zoomPreset's
            // mapping.
            if (horizontal) {
                controller.zoomY(sign, ZoomMode.SERIAL, false);
            } else {
                controller.zoomX(sign, ZoomMode.SERIAL, false);
            }
        }
    }
    
    /**
     * @param chart
     * @param zoomIn
     * @param horizontal
     * @return boolean if able to zoom further
     */
    public final static boolean zoomPreset(SpectrumPlotCanvas chart, boolean zoomIn, boolean horizontal) {
        Preconditions.checkNotNull(chart);
        ZoomController controller = chart.getZoomController();
        
        // Only tests whether the step is allowed; nothing is zoomed here.
        if (horizontal) {
            if (zoomIn) {
                return controller.canZoomY(0.5);
            } else {
                return controller.canZoomY(-1.0001);
            }
        } else {
            if (zoomIn) {
                return controller.canZoomX(0.5);
            } else {
                return controller.canZoomX(-1.0001);
            }
        }
    }
}
