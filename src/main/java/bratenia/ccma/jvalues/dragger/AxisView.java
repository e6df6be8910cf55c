/*
 * Draws one horizontal line at the height of the value zero, spanning the plot area's width, and
 * redraws it whenever the spectrum, the screen space or the zoom changes. The line ignores the
 * mouse, so clicks reach the plot beneath it.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.simulator.SimulatorTool;

import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Line;

/** Draws the zero line of the simulation across the visible plot. */
final class AxisView extends LayoutRefreshingNode
{
    private final Line zeroLine = new Line();

    AxisView(final SimulatorTool tool)
    {
        super(tool);
        setMouseTransparent(true);
        zeroLine.getStyleClass().add("simulation-zero-line");
        getChildren().add(zeroLine);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
    }

    @Override
    protected void onRefresh()
    {
        final SpectrumPlotCanvas canvas = getChartData();
        final Rectangle2D plot = canvas.getPlotArea();
        // The pixel of zero is clamped into the plot's height. For example, with a plot from y 20
        // to 300 and zero at pixel -50, the line sits at 20 on the plot's edge rather than outside
        // it.
        final double y = Math.min(plot.getMaxY(), Math.max(plot.getMinY(), canvas.toPixelY(0.0, true)));
        zeroLine.setStartX(plot.getMinX());
        zeroLine.setEndX(plot.getMaxX());
        zeroLine.setStartY(y);
        zeroLine.setEndY(y);
    }
}
