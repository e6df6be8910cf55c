package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.widget.Widget;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import javafx.geometry.Rectangle2D;

/**
 * Fits the vertical zoom to the visible data.
 */
public final class AutoZoomAction extends AbstractTask {
    /** Context. */
    protected final GraphView context;

    /** Range whose horizontal extent is zoomed to; the current zoom when null. */
    private ZoomRange targetRange = null;

    /**
     * @param context
     *            the chart to zoom
     * @param targetRange
     *            the range whose horizontal extent to use, or null for the current zoom
     */
    public AutoZoomAction(GraphView context, final ZoomRange targetRange) {
        // Both flags are passed to AbstractTask; run asserts it is on the FX thread.
        super(true, false);

        Preconditions.checkArgument(context != null);
        this.context = context;
        
        this.targetRange = targetRange;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(true);
        
        // no model -> no autozoom
        if ((context.getGraphModelProvider().getSpectrum() == null)) {
            Log.log("WARNING: can't autozoom with no spectrum loaded!");
        } else {
            // determine ideal zoom
            SpectrumPlotCanvas chart = context.getSpectrumView();
            ZoomController controller = chart.getZoomController();
            GraphView graphView = context;
            ZoomRange newZoom;
            if (targetRange == null) {
                // use current x, y of current zoom range
                ZoomRange currentZoomRange = controller.getZoom();
                newZoom = computeZoom(graphView, currentZoomRange.getStartX(), currentZoomRange.getEndX());
            } else {
                newZoom = computeZoom(graphView, targetRange.getStartX(), targetRange.getEndX());
            }
            
            // apply it
            controller.applyZoom(newZoom, ZoomMode.SINGLE, true);
        }
    }

    /**
     * Determine a vertical zoom range that fits the visible extrema renderers between the given horizontal deltas.
     * 
     * @param context
     *            the chart view
     * @param xstartdelta
     *            the starting delta position
     * @param xenddelta
     *            the ending delta position
     * @return the computed zoom range, or the current zoom if no spectrum is loaded
     */
    public static ZoomRange computeZoom(GraphView context, double xstartdelta, double xenddelta) {
        // Only xstartdelta >= 0 and xenddelta <= 1 are checked; their order is not.
        Preconditions.checkArgument((context != null) && (xstartdelta >= 0) && (xenddelta <= 1));
        
        // start with the horizontal deltas and the current vertical range
        SpectrumPlotCanvas chart = context.getSpectrumView();
        SpectralAxis xaxis = context.getGraphModelProvider().getSpectrum();
        ZoomRange zoom = chart.getZoomController().getZoom();
        // Fallback result: the new horizontal extent with the current vertical range, kept when no
        // visible renderer has extrema.
        ZoomRange autoZoom = new ZoomRange(xstartdelta, xenddelta, zoom.getStartY(), zoom.getEndY());

        // error check
        if (xaxis == null) {
            Log.log("WARNING: can't do autozoom with no spectrum loaded!");
            return zoom;
        } else {
            assert (xaxis != null);

            // amount of array x-data to consider, in pixels
            double x0 = chart.fractionToPixel(xstartdelta, true);
            double x1 = chart.fractionToPixel(xenddelta, true);

            double maxval = Double.NEGATIVE_INFINITY;
            double minval = Double.POSITIVE_INFINITY;
            for (Widget w : chart.getWidgets()) {

                if (w instanceof ExtremaPathRenderer) {
                    ExtremaPathRenderer renderer = (ExtremaPathRenderer) w;
                    if (renderer.isVisible()) {
                        Range tmpRange = renderer.extremaBetween(x0, x1);
                        if (tmpRange.getMax() > maxval) {
                            maxval = tmpRange.getMax();
                        }
                        if (tmpRange.getMin() < minval) {
                            minval = tmpRange.getMin();
                        }
                    }
                }
            }

            // Both stay infinite only when no visible ExtremaPathRenderer reported a range.
            if (!Double.isInfinite(maxval) && !Double.isInfinite(minval)) {

                Rectangle2D parent = chart.getDataBounds();

                // pixel extrema -> normalized fractions for ZoomRange
                double graphbottomy = parent.getMinY() + parent.getHeight();

                // Pixel y grows downward, so the maximum value maps to starty; e.g. bottom 400,
                // height 400, maxval 100 gives starty 0.75.
                double starty = (graphbottomy - Math.min(graphbottomy, maxval)) / parent.getHeight();
                double endy = 1 - (Math.max(parent.getMinY(), minval) - parent.getMinY()) / parent.getHeight();

                // A near-zero span would make padding meaningless, so the autoZoom fallback is
                // kept.
                if (Math.abs(starty - endy) < 10e-14) {
                    // no vertical extent; keep the default range
                } else {
                    assert (starty <= endy);

                    // pad 30% below and 10% above
                    double dy = endy - starty;
                    // E.g. starty 0.4, endy 0.6: dy 0.2, so starty becomes 0.34 and endy 0.62.
                    double padding = 0.3 * dy;
                    double startheight = (double) 10 / 100;
                    starty -= padding;
                    endy += startheight * dy;

                    // prevent the auto zoom from going out of bounds
                    starty = Math.max(0, starty);
                    endy = Math.min(1, endy);

                    // handle flatlines
                    if (starty == endy) {
                        starty = 0;
                        endy = 1;
                    }

                    autoZoom = new ZoomRange(xstartdelta, xenddelta, starty, endy);

                    // Now zoom to a valid zoom range.
                    ZoomRange zoomRange = autoZoom;

                    // widen vertically until the controller accepts the range, giving up after a few tries
                    int steps = 10;
                    // Each pass doubles the vertical span around its centre; at most 11 tries,
                    // after which the last range is kept even if invalid.
                    for (int i = steps; (i >= 0) && !chart.getZoomController().isValidZoom(zoomRange); i--) {
                        zoomRange = zoomRange.relativeRange(0, 1, -0.5, 1.5);
                    }
                    autoZoom = zoomRange;
                }
            }
        }

        return autoZoom;
    }
}
