/*
 * Draws the baseline correction as a closed, filled path over the plot area and rebuilds it
 * whenever screen space, spectrum or zoom changes, or when the owner calls refresh. The
 * constructor binds the stroke to the line color and the fill to that same color at 0.2 opacity.
 * onRefresh clears the path first. It then needs at least two breakpoints, and the span between
 * the first and last breakpoint must overlap the plot horizontally. When both hold, it samples the
 * correction every 4 screen columns across the overlap. The path starts and ends one scaled unit
 * below the plot's bottom edge, so closing it fills the area under the curve.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.ColorUtil;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

class BaselineAreaPath extends LayoutRefreshingNode
{
    /**
     * Supplies the host and the current target, which each refresh casts to BaselineCorrection.
     */
    private final BaselineTool owner;
    private final Path path = new Path();

    BaselineAreaPath(BaselineTool owner)
    {
        super(owner.getHost());
        this.owner = owner;
        setLineId(OverlayLinesProcessor.PROC_TOOL_LINE_ID);
        WidgetPane.setWidgetIndex(this, 55);
        setRefreshTriggers(RefreshTrigger.SCREEN_SPACE, RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM);

        path.setStrokeWidth(1.5);
        path.strokeProperty().bind(lineColorProperty());

        // Recomputed whenever the line color changes; the cast assumes the line color holds a
        // Color.
        path.fillProperty().bind(new ObjectBinding<Paint>()
        {
            {
                super.bind(lineColorProperty());
            }

            private Color fillColor()
            {
                return ColorUtil.withOpacity((Color) lineColorProperty().get(), 0.2);
            }

            @Override
            protected Paint computeValue()
            {
                return fillColor();
            }
        });

        getChildren().setAll(path);
        requestRefresh();
    }

    @Override
    public void dispose()
    {
        setRefreshTriggers(new RefreshTrigger[0]);
        super.dispose();
    }

    /**
     * BaselineTool calls this when its target changes; it only requests a refresh rather than
     * rebuilding at once.
     */
    void refresh()
    {
        requestRefresh();
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();

        SpectrumPlotCanvas canvas = getCanvas();
        BaselineCorrection baselineCorrection = (BaselineCorrection) owner.getTarget();
        List<PathElement> pathElements = path.getElements();
        // Because the path is cleared first, it stays empty when there are fewer than two
        // breakpoints or when the visible span does not overlap.
        pathElements.clear();
        int breakpointCount = baselineCorrection.breakpointCount();

        if (breakpointCount >= 2) {
            Rectangle2D plotRegion = canvas.getPlotBounds();
            boolean clipped;

            // The domain ends are the X values of the first and last breakpoints, converted to
            // pixels along the horizontal axis (the flag true).
            double domainStart = canvas.valueToScreen(baselineCorrection.getBreakpoint(0).getX(), true);
            double domainEnd = canvas.valueToScreen(baselineCorrection.getBreakpoint(breakpointCount - 1).getX(), true);
            Range points = new Range(domainStart, domainEnd);
            // Yields null when the breakpoint span lies wholly outside the plot; then clipped
            // stays false and nothing is drawn.
            Range screenSpan = points.intersection(new Range(plotRegion.getMinX(), plotRegion.getMaxX()));

            if (screenSpan != null) {
                // clip the domain so only visible points are plotted
                clipped = true;
                domainStart = screenSpan.getStart();
                domainEnd = screenSpan.getEnd();
            } else {
                clipped = false;
            }

            // Placing the base one scaled unit below the plot bottom keeps the closing bottom edge
            // just outside the plot.
            int y0 = (int) Math.round(plotRegion.getMaxY() + UiScale.scale(1));
            int y1 = y0;
            // Ceil and floor keep both ends inside the visible span, e.g. 10.3 and 90.7 give x0 =
            // 11 and x1 = 90.
            int x0 = (int) Math.ceil(domainStart);
            int x1 = (int) Math.floor(domainEnd) ;

            if (clipped) {
                int plotStartStep;
                int plotEndStep;
                PathElement pathElement;

                pathElements.add(new MoveTo(x0, y0));

                // Each sampled column is turned back into a data X, evaluated on the baseline and
                // converted to a vertical screen position.
                final int step = 4;
                for (plotStartStep = x0; plotStartStep < x1; plotStartStep += step) {
                    double x = canvas.screenToValue(plotStartStep, true);
                    double y = canvas.valueToScreen(baselineCorrection.valueAt(x), false);
                    pathElement = new LineTo(plotStartStep, y);
                    pathElements.add(pathElement);
                    boolean nextStepTooBig = (plotStartStep + step) >= x1;
                    // With x0 = 11 and x1 = 90, samples run 11, 15 ... 87; at 87 the jump to 85
                    // makes the next sample 89, the last column before x1.
                    if (nextStepTooBig && (plotStartStep < (x1 - 1))) {
                        // make the next step land on the last column before the end
                        plotStartStep = x1 - step - 1;
                    }
                }

                if (plotStartStep < (x1 - 1)) {
                    plotEndStep = x1 - 1;
                    double x = canvas.screenToValue(plotEndStep, true);
                    double y = canvas.valueToScreen(baselineCorrection.valueAt(x), false);
                    pathElement = new LineTo(plotEndStep, y);
                    pathElements.add(pathElement);
                }

                // Drops back to the base level at x1; ClosePath then returns to (x0, y0), which
                // seals the bottom edge.
                pathElement = new LineTo(x1, y1);
                pathElements.add(pathElement);
                pathElement = new ClosePath();
                pathElements.add(pathElement);
            }
        }
    }

    /**
     * The canvas is this node's chart data.
     */
    private SpectrumPlotCanvas getCanvas()
    {
        return getChartData();
    }
}
