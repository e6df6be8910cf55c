package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.range.Range;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * A RenderModeNode that creates a path by plotting extrema.
 *
 * <p>State Attachment: Whether the mouse is within {@value PATH_HOVER_PIXELS} pixels of the plotted path
 */
public abstract class ExtremaPathRenderer extends RenderModeNode
{
    private static final double PATH_HOVER_PIXELS = 3;

    /**
     * Creates a new, non-batched path renderer on the given view.
     *
     * @param widget the widget upon which to render
     * 
     * @see #ExtremaPathRenderer(GraphView, boolean) init
     */
    protected ExtremaPathRenderer(GraphView widget)
    {
        this(widget, false);
    }

    /**
     * @param host the view to be attached to
     * @param batched whether related changes should be responded to together
     */
    protected ExtremaPathRenderer(GraphView host, boolean batched)
    {
        super(host, batched);
    }

    /** Sets the line's context menu; null removes it. */
    protected final void installContextMenu(javafx.scene.control.ContextMenu menu)
    {
        setContextMenu(menu);
    }

    /** The plot canvas this line is drawn on, which picks the layer under the mouse. */
    protected final SpectrumPlotCanvas getOverlayPane()
    {
        return getChartData();
    }

    /** The view whose axis and zoom this line is drawn for. */
    protected final GraphView getRenderContext()
    {
        return getHost();
    }

    /** {@inheritDoc} */
    @Override
    public void reset()
    {
        path.getElements().clear();
        super.reset();
    }

    /**
     * Rebuilds the path from the extrema within the plot area. Below the plotted line the path is closed along the
     * bottom of the plot area unless the node is mouse transparent and has no emphasis.
     *
     * <p>The path is emptied when there is no spectrum, no plot area, a plot area with a width or height of zero,
     * no extrema or no visible range.
     * 
     * <p>If the extrema are empty, a single line spans the bottom of the plot area.
     *
     * @see #getExtrema(Range)
     */
    @Override
    final Path buildPath()
    {
        // Reuses the elements of the previous path, so every return below must go through build()
        // to trim leftover elements from the last rebuild.
        PathBuilder builder = new PathBuilder(path);

        Rectangle2D viewport = null;
        Curve extrema = null;
        Rectangle2D plotArea = null;

        // check drawing preconditions
        SpectrumPlotCanvas chartData = getChartData();
        ZoomRange lastVisibleFractions = chartData.getZoomController().getRange();
        SpectralAxis spectrum = getHost().getGraphModelProvider().getSpectrum();

        plotArea = chartData.getPlotArea();
        if (spectrum != null) {
            viewport = chartData.getZoomViewport();
            extrema = this.getExtrema(new Range(viewport.getMinX(), viewport.getMaxX()));
        }

        // Any missing input yields an empty path rather than a partial one; build() with nothing
        // added clears every element.
        if (spectrum == null || plotArea == null || plotArea.getWidth() == 0 || plotArea.getHeight() == 0
                || extrema == null || viewport == null || lastVisibleFractions == null) {

            return builder.build();
        }

        double pWidth = plotArea.getWidth();
        double pHeight = plotArea.getHeight();
        double pMinX = plotArea.getMinX();
        double pMinY = plotArea.getMinY();

        // extend all coords used in plotting to 10px outside the plot area
        final double plotTravel = 10;
        final double pRight = pMinX + pWidth + plotTravel;
        final double pLeft = pMinX - plotTravel;
        final double pBottom = pMinY + pHeight + plotTravel;
        final double pTop = pMinY - plotTravel;

        double viewMinY = viewport.getMinY();
        double viewHeight = viewport.getHeight();
        double viewWidth = viewport.getWidth();
        double viewMinX = viewport.getMinX();

        if (extrema.isEmpty()) {
            // With viewMinY negative the baseline sits above the plot bottom; e.g. viewMinY -10,
            // viewHeight 100, pHeight 200, pMinY 0 gives 180, the pixel row of data value zero.
            double determinedY = pMinY + pHeight * (1 + (viewMinY / viewHeight)); // bottom of the plot area
            builder.moveTo(pMinX, determinedY);
            builder.lineTo(pMinX + pWidth, determinedY);

            return builder.build();
        }

        // The bucket loop runs between these pixel columns, each clamped into the viewport by
        // scaleToX.
        double firstIntersect = this.scaleToX(lastVisibleFractions.getStart(), chartData);
        double lastIntersect = this.scaleToX(lastVisibleFractions.getEnd(), chartData);

        // plot at least one bucket per pixel
        double bucketWidth = chartData.getXScale();
        // Raises a scale below one pixel up to exactly one pixel and keeps larger scales as they
        // are; e.g. 0.25 becomes 1.0 and 2.0 stays 2.0.
        bucketWidth *= Math.max(1.0, 1 / bucketWidth);

        // work variables
        double[] xPoints = new double[ 2 ];
        // findExtrema fills index 0 and 1 with the bucket's two extreme points, ordered by x as
        // the assert checks.
        double[] yPoints = new double[ 2 ];

        // prime these variables for the call to lineTo() below the loop
        double priorX = Double.POSITIVE_INFINITY;
        // Infinity marks "no point seen yet"; the check after the loop relies on it to skip
        // closing when the loop never ran.
        double priorY = Double.POSITIVE_INFINITY;
        double y;
        double lastPlotY = y = Double.POSITIVE_INFINITY;

        // Small vertical changes are dropped to keep the element count low; the held prior point
        // is emitted once a larger change arrives, so flat runs stay straight.
        double jump = 0.3; // pixels; a vertical change must exceed this to be plotted

        // Starts one bucket before and ends one bucket after the visible range so the line enters
        // and leaves the plot edges instead of stopping short; never left of the data, where Java 17's
        // C2 compiler crashed the JVM in PhaseCurveFunction.findExtrema.
        for(double bucketStart = Math.max(firstIntersect - bucketWidth, chartData.getViewport().getMinX()); bucketStart <= lastIntersect + bucketWidth;
            bucketStart += bucketWidth) {

            double bucketEnd = bucketStart + bucketWidth;
            // Read once per bucket; after the first moveTo the builder is no longer empty, so only
            // the very first point starts the path.
            boolean isFirstPoint = builder.isFirst();
            extrema.findExtrema(bucketStart, bucketEnd, xPoints, yPoints);
            assert xPoints[0] <= xPoints[1]: "extrema points out of order";

            for(int i = 0; i < xPoints.length; i++) {
                double x = ((xPoints[i] - viewMinX) / viewWidth * pWidth) + pMinX;
                y = (1.0 - ((yPoints[i] - viewMinY) / viewHeight)) * pHeight + pMinY;

                // keep the path within the allowed travel outside the plot area
                x = Math.min(pRight, Math.max(pLeft, x));
                // Clamping to 10px beyond the plot area keeps off-scale values finite in pixels
                // while their edges stay hidden outside the visible area.
                y = Math.max(pTop, Math.min(pBottom, y));

                // start the drawing slightly left of the first point
                if(isFirstPoint) {
                    // Sets lastPlotY to this point, so the jump test below cannot add a duplicate
                    // segment for it.
                    builder.moveTo(x - 5, y);
                    lastPlotY = y;
                    priorX = x;
                    priorY = y;
                    isFirstPoint = false;
                }

                // only add points when the vertical change exceeds the threshold
                if (Math.abs(lastPlotY - y) > jump) {
                    // Emitting the held prior point first keeps a flat run ending at its real x
                    // before the slope begins.
                    builder.lineTo(priorX, priorY);
                    builder.lineTo(x, y);
                    lastPlotY = y;
                }

                // Save this point's x & y to be plotted if the next point goes way up or down
                priorX = x;
                priorY = y;
            }
        }

        if(priorX != Double.POSITIVE_INFINITY && priorY != Double.POSITIVE_INFINITY) {

            // Finishes at the last point, which may have been held back by the jump threshold.
            builder.lineTo(priorX, priorY);

            // The fill is only visible when emphasis gives it opacity, or when the node takes
            // mouse input and needs a closed shape for hit testing.
            if (isMouseTransparent() && StyledShapeOverlay.Emphasis.NONE.equals(getEmphasis())) {
                // don't plot unneeded fill decoration if it can't be seen
            }
            else {
                // plot the last visible corner
                builder.lineTo(pRight, priorY);

                // draw to low left corner
                double lastY = pMinY + pHeight * (1 + (viewMinY / viewHeight));
                // Same baseline as the empty-extrema case, the pixel row of data value zero.
                builder.lineTo(pRight, lastY); // bottom of plot area
                builder.lineTo(pLeft, lastY); // bottom of plot area
                // Returns to the y of the last bucket's first extremum at the left edge, not the
                // path's first point; closePath then joins the start.
                builder.lineTo(pLeft, pMinY + ((1.0 - ((yPoints[0] - viewMinY) / viewHeight)) * pHeight));

                // close the path
                builder.closePath();
            }
        }

        return builder.build();
    }

    /**
     * @param fraction the fraction of the SpectrumPlotCanvas viewport width; clamped to the viewport
     * @param chartData the plot canvas to translate against
     * @return the pixel x-coordinate (in the coordinates of chartData) corresponding to the given fraction
     */
    private int scaleToX(double fraction, SpectrumPlotCanvas chartData)
    {
        Rectangle2D viewport = chartData.getViewport();
        double rangeWidth = viewport.getWidth();

        double dataPointScaledX = rangeWidth * fraction;
        if (dataPointScaledX < 0) {
            dataPointScaledX = 0;
        }
        // Clamps to one unit inside the right edge, so a fraction of 1.0 maps to rangeWidth - 1
        // before ceil.
        if (dataPointScaledX >= rangeWidth) {
            dataPointScaledX = rangeWidth - 1;
        }

        return (int)Math.ceil(viewport.getMinX() + dataPointScaledX);
    }

    /**
     * @param fromFrequency the frequency of the beginning of the desired extrema range
     * @param toFrequency the frequency at the end of the desired extrema range
     * @return the minimum and maximum intensities found between the given {@code fromFrequency} and {@code toFrequency}
     *
     * @throws IllegalArgumentException if fromFrequency is after toFrequency
     *
     * @see #getExtrema(Range)
     */
    public final Range extremaBetween(double fromFrequency, double toFrequency)
    {
        if(fromFrequency > toFrequency) {
            throw new IllegalArgumentException();
        }

        // Queries the whole spectrum, so the result does not depend on the current viewport.
        Curve extremaForEntireSpectrum = getExtrema(Range.ALL);
        double[] xPoints = new double[ 2 ];
        double[] yPoints = new double[ 2 ];
        extremaForEntireSpectrum.findExtrema(fromFrequency, toFrequency, xPoints, yPoints);
        // The y values are returned in findExtrema's index order, not sorted.
        return new Range(yPoints[ 0 ], yPoints[ 1 ]);
    }

    /**
     * Returns true if the provided x is within {@value PATH_HOVER_PIXELS} pixels of the plotted path.
     * 
     * @param x the source x, converted to visible coordinates before the test
     * @return whether the given (source) x corresponds to a pixel near the drawn curve
     */
    public final boolean isNearCurve(double x)
    {
        double maxDistance = PATH_HOVER_PIXELS;

        SpectrumPlotCanvas chartData = this.getChartData();
        x = chartData.toVisible(x, true); // convert to visible coordinates
        // Uses the y scale, since the distance from distanceTo is converted with it.
        double xScale = chartData.getYScale();

        Curve extrema = this.getExtrema(Range.ALL);
        double pathDistanceHovered = extrema.distanceTo(x);// distance away from the plotted path
        // The sign is dropped, so points above and below the curve count the same.
        double pixelDistanceHovered = Math.abs(pathDistanceHovered) / xScale;

        return pixelDistanceHovered < maxDistance; // hovered when distance is less than maximum
    }

    /**
     * Stores whether the mouse is near the curve together with the state from {@link #computeExtra}. The nearness
     * is only computed when there is no previous state; the extra state is only computed while not near.
     * 
     * @return an array of the extra state and the nearness flag; not null
     */
    @Override
    public final Object computeState(Node target, Point2D sourceEvent, Point2D localEvent, Object lastState)
    {
        Object userState;
        Boolean alreadyNear;

        if (lastState == null)
        {
            userState = null;
            // Nearness is computed only for the first event and then carried in the state
            // unchanged until the state is cleared.
            alreadyNear = this.isNearCurve(sourceEvent.getX());
        }
        else
        {
            userState = ((Object[])lastState)[ 0 ];
            alreadyNear = (Boolean)((Object[])lastState)[ 1 ];
        }

        // Once near, the extra state stops being recomputed and keeps its last value.
        if (alreadyNear == false)
        {
            userState = computeExtra(target, sourceEvent, localEvent, userState);
        }

        // Layout is {extra state, Boolean near}; the casts above depend on this order.
        return new Object[] { userState, alreadyNear };
    }

    /** A press belongs to the line only when {@link #computeExtra} began a drag from it. */
    @Override
    protected boolean claims(Object firstState)
    {
        return firstState != null && ((Object[])firstState)[ 0 ] != null;
    }
    
    /**
     * By default, returns null to always clear custom state data.
     * 
     * @see #computeState(Node, Point2D, Point2D, Object)
     */
    public Object computeExtra(Node target, Point2D sourceEvent, Point2D localEvent, Object customState)
    {
        // Always true; it only references the parameters.
        assert target == null || target != null || sourceEvent == null || localEvent == null || customState == null;
        return null;
    }

    /**
     * Gets the data that could be plotted in the containing SpectrumPlotCanvas's viewport area.
     *
     * @return the extrema that should be plotted if possible
     */
    public abstract Curve getExtrema(Range visibleXs);

    /** Same as {@link #getExtrema}; a null range asks for the whole curve. */
    public final Curve getCurve(Range visibleXs)
    {
        return getExtrema(visibleXs);
    }

    /** Starts drawing the curve: asks for a refresh on the next layout pass. */
    public void activate()
    {
        requestRefresh();
    }

    /** The root of the scene this line is shown in. */
    protected final javafx.scene.Parent getRoot()
    {
        return getScene().getRoot();
    }

    /** Draws this line again whenever the given line refreshes (its curve changed). */
    protected final void observe(ExtremaPathRenderer operand)
    {
        addDependent(operand);
    }

    /** Undoes {@link #observe}. */
    protected final void unobserve(ExtremaPathRenderer operand)
    {
        removeDependent(operand);
    }

    /** Draws the curve again on the next layout pass, after its data changed. */
    protected final void redraw()
    {
        requestRefresh();
    }

    /**
     * Builds a path by reusing elements from an existing path when possible.
     */
    private static final class PathBuilder
    {
        private Path path;
        private ObservableList<PathElement> elements;
        private int index = 0;

        /**
         * Attaches to the given path.
         */
        public PathBuilder(Path path)
        {
            this.path = path;
            this.elements = path.getElements();
        }

        /**
         * @return whether the next node to be built will be the first node in the path
         */
        public boolean isFirst()
        {
            return index == 0;
        }

        /**
         * Adds a MoveTo element or reuses an existing one.
         */
        public void moveTo(double x, double y)
        {
            // Replaces an element of another type at this index, so the previous rebuild's element
            // sequence never leaks into the new one.
            if (index < this.elements.size())
            {
                PathElement element = this.elements.get(index);
                if (element instanceof MoveTo) {
                    ((MoveTo)element).setX(x);
                    ((MoveTo)element).setY(y);
                }
                else {
                    this.elements.set(index, new MoveTo(x, y));
                }
            }
            else
            {
                this.elements.add(new MoveTo(x, y));
            }
            index++;
        }

        /**
         * Adds a LineTo element or reuses an existing one.
         */
        public void lineTo(double x, double y)
        {
            if (index < this.elements.size())
            {
                PathElement element = this.elements.get(index);
                if (element instanceof LineTo) {
                    ((LineTo)element).setX(x);
                    ((LineTo)element).setY(y);
                }
                else {
                    this.elements.set(index, new LineTo(x, y));
                }
            }
            else
            {
                this.elements.add(new LineTo(x, y));
            }
            index++;
        }

        /**
         * Adds a ClosePath() element or reuses an existing one.
         */
        public void closePath()
        {
            if (index < this.elements.size())
            {
                PathElement element = this.elements.get(index);
                if (!(element instanceof ClosePath)) {
                    this.elements.set(index, new ClosePath());
                }
            }
            else
            {
                this.elements.add(new ClosePath());
            }
            index++;
        }

        /**
         * @return the Path modified by the builder
         */
        public Path build()
        {
            // Drops elements left over from a longer previous path; without this, stale segments
            // would still be drawn.
            if (index < this.elements.size()) {
                // trim extra entries from the last path
                this.elements.remove(index, this.elements.size());
            }
            return this.path;
        }
    }

    private final Path path = new Path();
}
