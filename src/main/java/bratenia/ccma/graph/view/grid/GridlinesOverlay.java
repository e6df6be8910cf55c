/*
 * Draws dotted grey horizontal and vertical gridlines across the plot area, anchored at the screen
 * position of y value 0 and of the TMS ppm x value. Lines are spaced by the axis tick spacing,
 * converted to screen points and split into even steps. Listeners for the gridline preference and
 * for document changes request a refresh. beforeRefresh disables the overlay when gridlines are
 * off or no document is loaded, and onRefresh rebuilds the lines, reusing the previous refresh's
 * Line nodes through a cache.
 */
package bratenia.ccma.graph.view.grid;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.session.document.ChangeAdapter;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.a.c.c.chart.AxisBase;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;

/**
 * Overlay that draws dotted gridlines over the plot.
 */
public class GridlinesOverlay extends LayoutRefreshingNode
{
    /**
     * The preference scale is clamped to 0.5..5, multiplied by UiScale.scale(1.7), truncated to an
     * int and kept at least 1. Being static final, it is read once when the class initialises, so
     * later preference changes do not alter it.
     */
    private static final long minSpacing =
            Math.max(1, (int) (UiScale.scale(1.7) * Math.min(5, Math.max(0.5, Preferences.getDouble("platform.graphs.gridlines.scale")))));

    /**
     * Holds the Line nodes from the previous refresh; createLine takes from its front before it
     * makes new lines.
     */
    private final List cachedLines = new LinkedList();

    private StateListener preferenceListener;

    private ChangeListener2 dataListener;

    public GridlinesOverlay(GraphView host)
    {
        super(host, false);

        // Registers the refresh triggers and listeners; unregisterListeners removes them in
        // dispose.
        registerListeners();
        setRefreshEnabled(true);
    }

    @Override
    public void dispose()
    {
        unregisterListeners();

        cachedLines.clear();
        super.dispose();
    }

    /** return all shapes this overlay provides */
    @Override
    public List getShapes()
    {
        // Only Shape children are returned; onRefresh fills the children with Line objects alone.
        return (List) getChildren().stream()
                .filter(n -> n instanceof Shape)
                .map(n -> (Shape) n)
                .collect(Collectors.toList());
    }

    private void registerListeners()
    {
        // Changes to these attributes require layout to refresh.
        setRefreshTriggers(RefreshTrigger.ZOOM, RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE);

        preferenceListener = p -> requestRefresh();
        getChartEvents().addListener(preferenceListener, GraphState.GraphProperty.SHOW_GRIDLINES);

        // Any document or file change may move the data bounds, so both callbacks request a
        // refresh.
        dataListener = new ChangeAdapter()
        {
            @Override
            public void onFileChanged(DocumentState.DocumentFile source)
            {
                GridlinesOverlay.this.requestRefresh();
            }

            @Override
            public void onChanged()
            {
                GridlinesOverlay.this.requestRefresh();
            }
        };
        getHost().addChangeListener(dataListener);
    }

    private void unregisterListeners()
    {
        getChartEvents().removeListener(preferenceListener);
        getHost().removeChangeListener(dataListener);
    }

    @Override
    protected void beforeRefresh()
    {
        super.beforeRefresh();

        final GraphState def = getChartEvents();
        disableWhen(!def.isShowGridlines(), "pref turned off");
        disableWhen(def.getDocument() == null, "no document loaded");
    }

    @Override
    protected void onRefresh()
    {
        final double xStep = xStep();
        final double yStep = yStep();

        // The old lines go into the cache before the children are cleared, so createLine can reuse
        // them instead of allocating.
        cachedLines.addAll(getChildren());
        getChildren().clear();

        final Bounds bounds = getChartData().getBounds();
        final List lines = new LinkedList();

        // Distances are measured from the zero line, and bottom is rounded toward zero to a
        // multiple of yStep so that lines fall on multiples of yStep from y=0. For example,
        // yAxis=300, minY=0, maxY=500 and yStep=40 give bottom=-300, start -300-(-20)=-280 (screen
        // y 20), top=200, and a last line at 160 (screen y 460).
        long yAxis = (long) getChartData().toScreen(0, false);
        long top = (long) bounds.getMaxY() - yAxis;
        long bottom = (long) bounds.getMinY() - yAxis;
        double noGridStub =
                bottom - bottom % yStep;

        for (double y = noGridStub; y < (top - top % yStep); y += yStep)
            lines.add(createLine(bounds.getMinX(), y + yAxis, bounds.getMaxX(), y + yAxis));

        final SpectralAxis sp = getChartEvents().getSpectralAxis();
        final double tmsPPM = sp == null ? 0 : sp.getTmsPpm();
        // The vertical lines use the same scheme, anchored at the screen x of the TMS ppm value,
        // or of 0 when there is no spectral axis.
        long rightX = (long) getChartData().toScreen(tmsPPM, true);
        long leftX = (long) bounds.getMaxX() - rightX;
        long distFromRightToRightBoundry = (long) bounds.getMinX() - rightX;

        for (double x = distFromRightToRightBoundry - distFromRightToRightBoundry % xStep;
                x < (leftX - leftX % xStep);
                x += xStep)
            lines.add(createLine(x + rightX, bounds.getMinY(), x + rightX, bounds.getMaxY()));

        getChildren().setAll(lines);

        // Don't keep more than a few cached lines. Reset the cache.
        if (cachedLines.size() > 5) cachedLines.clear();
    }

    private Line createLine(double xStart, double yStart, double xEnd, double yEnd)
    {
        final Line line;
        // New lines get their style once. Reused lines keep it, because every cached line was
        // created here. Coordinates are rounded to whole pixels in both paths.
        if (cachedLines.isEmpty())
        {
            line = new Line(Math.round(xStart), Math.round(yStart), Math.round(xEnd), Math.round(yEnd));
            line.setStrokeLineCap(StrokeLineCap.BUTT);
            line.setStroke(Color.GREY);
            line.setStrokeWidth(0.3);
            line.getStrokeDashArray().addAll(1d, 2d);
        }
        else
        {
            line = (Line) cachedLines.remove(0);
            line.setStartX(Math.round(xStart));
            line.setEndX(Math.round(xEnd));
            line.setStartY(Math.round(yStart));
            line.setEndY(Math.round(yEnd));
        }

        return line;
    }

    private double xStep()
    {
        final SpectralAxis sp = getChartEvents().getSpectralAxis();
        final Unit units = getChartEvents().getXUnit();
        final SpectrumPlotCanvas plot = getChartData();

        // Without a spectral axis the tick spacing cannot be converted, so the minimum spacing is
        // used.
        if (sp == null) return minSpacing;

        // The tick spacing in the display unit is converted to points and divided by the
        // horizontal scale to get screen pixels.
        double readableInDisplayUnit = AxisBase.computeTickSpacing(getHost(), true);
        double readableLines = sp.convertX(units, Unit.PTS, readableInDisplayUnit);
        readableLines = readableLines / plot.getHorizontalScale();

        // split the tick spacing evenly into steps of at least minSpacing
        return readableLines > minSpacing ? readableLines / ((long) readableLines / minSpacing) : minSpacing;
    }

    private double yStep()
    {
        final SpectralAxis sp = getChartEvents().getSpectralAxis();
        final YScale units = getChartEvents().getYScale();
        final SpectrumPlotCanvas plot = getChartData();

        if (sp == null) return minSpacing;

        // Same as xStep, but using the vertical tick spacing, the y scale and the vertical scale.
        double readableInDisplayUnit = AxisBase.computeTickSpacing(getHost(), false);
        double readableLines = sp.convertY(units, YScale.PTS, readableInDisplayUnit);
        readableLines = readableLines / plot.getVerticalScale();

        // split the tick spacing evenly into steps of at least minSpacing
        return readableLines > minSpacing ? readableLines / ((long) readableLines / minSpacing) : minSpacing;
    }
}
