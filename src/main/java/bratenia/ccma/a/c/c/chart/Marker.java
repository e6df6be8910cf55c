/*
 * Draws one draggable axis marker as a JavaFX group whose shapes are all bound, not set, to this
 * marker's rectangle in the MarkerPane list for its orientation. A chain of bindings turns that
 * rectangle into a pixel position, clamps it into the plot area, and derives colour and visibility
 * from the result, so the nodes follow zoom, resizing and list changes without explicit redraws.
 * The triangular handle sits on the plot area's maxY edge for horizontal markers and on its maxX
 * edge for vertical ones. An invisible hit rectangle carries this marker as user data so the pane
 * can map mouse events and drags to it, and the pane moves the highlight line out of this group
 * into its own background.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.legend.SelectionHighlighter;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.utils.ColorUtil;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;

/**
 * Draggable marker with a triangular handle on one axis.
 */
public final class Marker extends Group
{
    // Default bounds to position the marker offscreen
    // until it can be given actual bounds
    private static final Rectangle2D defaultBounds = new Rectangle2D(-122200.012, -294944., 12.01, 13.2133);

    // Width of the stroke used to draw the marker lines
    private static final double strokeWidth = Math.max(1, (int)UiScale.toPixels(0.25));

    // Width of the handle for dragging the marker
    private static final double handleWidth = (int)UiScale.toPixels(1);

    // Stroke width of the stem line next to the handle
    private static final double lineWidth = Math.max(1, (int)UiScale.toPixels(0.08333333333333333));

    // Extra length of the hit area beyond the handle
    private static final double arrowLength = UiScale.toPixels(0.6666666666666666);

    // Index of this marker within the data pane
    private final int index;
    /**
     * Fixed at construction; it picks which of the pane's two lists the marker reads and whether
     * the handle runs along the x or the y axis.
     */
    private final Orientation orientation;

    private final Path path = new Path();
    private final Line stemLine = new Line();
    private final Line highlightLine = new Line();
    private final Rectangle hitArea = new Rectangle();

    /**
     * Colour given through setColor; while it is null the stroke falls back to the pane's default
     * colour.
     */
    private ObjectProperty<Color> colorProperty = new ValidatedObjectProperty<Color>(null);
    private BooleanProperty highlighted = new SimpleBooleanProperty(false);
    private BooleanProperty lineVisible = new SimpleBooleanProperty(false);
    /**
     * Optional pixel coordinate the highlight line starts from; null hides that line.
     */
    private ObjectProperty<Double> pixelOverride = new ValidatedObjectProperty(null) {

	// NaN and infinite values are stored as null
	public void validate(final Double value)
	{
	    Double valueToSet = value;

	    // NaN or infinity becomes null, so the highlight line is hidden instead of being drawn to
	    // a non-finite coordinate.
	    if (valueToSet != null && (valueToSet.isNaN() || valueToSet.isInfinite())) valueToSet = null;

	    super.set(valueToSet);
	}

	@Override
	public void set(final Object value)
	{
	    // Every set, including setPixelOverride, goes through validate; a value that is not a
	    // Double fails at this cast.
	    validate((Double)value);
	}
    };

    private final ObjectProperty<Rectangle2D> bounds = new ValidatedObjectProperty<>();
    private final ObjectProperty<Color> strokeColor = new ValidatedObjectProperty<>();
    /**
     * Where the marker's data position falls in pixels, truncated to a whole number; it may lie
     * outside the plot area.
     */
    private final DoubleProperty pixelPosition = new SimpleDoubleProperty();
    /**
     * pixelPosition clamped into the plot area; every shape is drawn at this coordinate.
     */
    private final DoubleProperty centerPosition = new SimpleDoubleProperty();
    /**
     * True while the clamp has moved the marker, meaning its real position is off the plot.
     */
    private final BooleanProperty offsetFromCenter = new SimpleBooleanProperty();
    private final BooleanProperty hidden = new SimpleBooleanProperty();

    public Marker(final int index,
	    final MarkerPane pane,
	    final Orientation orientation)
    {
	// Save the index of this marker within the pane
	Preconditions.checkArgument(index >= 0);
	// A negative index or a null pane or orientation throws IllegalArgumentException before any
	// binding is made.
	Preconditions.checkArgument(pane != null);
	Preconditions.checkArgument(orientation != null);
	this.index = index;
	this.orientation = orientation;

	// Add the nodes and bind properties
	bindAll(pane);
    }

    /**
     * Add the nodes and bind properties.
     */
    private void bindAll(final MarkerPane pane)
    {
	ObservableList<Rectangle2D> markers = pane
		.getMarkers(orientation);

	// Recomputed whenever the pane's list changes; once the list has shrunk to this index or
	// below, defaultBounds is returned so get(index) is never called out of range.
	bounds.bind(new ObjectBinding<Rectangle2D>() {

	    {
		super.bind(markers);
	    }

	    protected Rectangle2D currentBounds()
	    {
		return (index < markers.size())
			? markers.get(index) : defaultBounds;
	    }

	    @Override
	    protected Rectangle2D computeValue()
	    {
		return currentBounds();
	    }
	});

	SpectrumPlotCanvas canvas = pane.getChartData();
	hidden.bind(new BooleanBinding() {
	    {
		super.bind(canvas.visibleRangeProperty(), bounds);
	    }

	    @Override
	    protected boolean computeValue()
	    {
		Rectangle2D rect = bounds.get();
		Rectangle2D clipRect = canvas.getVisibleRange();
		// A marker whose rectangle does not overlap the canvas's visible range is hidden.
		return !rect.intersects(clipRect);
	    }
	});

	// Example: a data position mapping to pixel 900 with a plot area spanning 50 to 850 is clamped
	// to 850, so the two differ and the marker is drawn in the lighter, blended colour at the
	// edge.
	offsetFromCenter.bind(Bindings.equal(pixelPosition, centerPosition).not());

	strokeColor.bind(new ObjectBinding<Color>() {
	    {
		super.bind(pane.defaultColorProperty(), offsetFromCenter, colorProperty);
	    }

	    protected Color currentColor()
	    {
		Color baseColor = (colorProperty.get() == null)
			? (Color)pane.defaultColorProperty().get()
			: (Color)colorProperty.get();

		// A clamped marker is drawn in a lighter color: 35% of it, the rest white.
		return offsetFromCenter.get()
			? ColorUtil
				.blend(baseColor,
					SelectionHighlighter.WHITE_COLOR,
					0.35)
			: baseColor;
	    }

	    @Override
	    protected Color computeValue()
	    {
		return currentColor();
	    }
	});

	// A hidden group is not picked, so its hit area also stops receiving clicks and drags.
	visibleProperty().bind(hidden.not());

	// bindPath also binds pixelPosition and centerPosition, which the stem line, highlight line
	// and hit area read.
	bindPath(pane);
	bindStemLine(pane);
	bindHighlight(pane);
	bindHitArea(pane);

	// Add the nodes separately to have them in the desired z-order
	getChildren().addAll(highlightLine, path, stemLine, hitArea);
    }

    private void bindPath(final MarkerPane pane)
    {
	if (orientation == Orientation.HORIZONTAL)
	{
	    bindHorizontal(pane);
	}
	else
	{
	    bindVertical(pane);
	}

	path.strokeProperty().bind(strokeColor);

	path.fillProperty().bind(new ObjectBinding<Color>() {
	    {
		super.bind(highlighted, strokeColor);
	    }

	    protected Color currentColor()
	    {
		Color stroke = (Color)strokeColor.get();
		Color white = SelectionHighlighter.WHITE_COLOR;
		// Unhighlighted, the handle is filled white; highlighted, the fill is the stroke colour
		// blended with white at weight 0.25.
		return highlighted.get()
			? ColorUtil.blend(stroke, white, 0.25)
			: white;
	    }

	    @Override
	    protected Color computeValue()
	    {
		return currentColor();
	    }
	});

	// The path ignores the mouse so clicks reach the transparent hit area, whose user data names
	// the marker.
	path.setMouseTransparent(true);
	path.setStrokeWidth(strokeWidth);
    }

    /**
     * Define the path for the horizontal triangle handle.
     */
    private void bindHorizontal(final MarkerPane pane)
    {
	// Example: a handleWidth of 12 gives halfHandle 6, so the apex sits 6 px above the plot's maxY
	// edge and the 12 px wide base 6 px below it.
	int halfHandle = (int)Math.round(handleWidth / 2);
	SpectrumPlotCanvas canvas = pane.getChartData();
	pixelPosition.bind(new DoubleBinding() {
	    {
		super.bind(canvas.plotAreaProperty(), canvas.visibleRangeProperty(), bounds);
	    }

	    @Override
	    protected double computeValue()
	    {
		Rectangle2D rect = bounds.get();
		double width = rect.getWidth();
		// Horizontal markers stand at the middle of their rectangle's x range: a rectangle from 10
		// to 30 is placed at data x 20 before conversion.
		double pos = rect.getMinX() + (width / 2);

		return (int)canvas.toPixelCoordinate(pos, true);
	    }
	});

	centerPosition.bind(new DoubleBinding() {
	    {
		super.bind(canvas.plotAreaProperty(), pixelPosition);
	    }

	    @Override
	    protected double computeValue()
	    {
		Rectangle2D rect = canvas.getPlotArea();
		Range range = new Range(rect.getMinX(), rect.getMaxX());
		return range.clamp(pixelPosition.get());
	    }
	});

	IntegerBinding yCenter = Bindings.selectInteger(canvas.plotAreaProperty(),
		"maxY");

	MoveTo triangleTopPoint = new MoveTo();
	triangleTopPoint.xProperty().bind(centerPosition);
	triangleTopPoint.yProperty().bind(yCenter.subtract(halfHandle));

	LineTo triangleLeftPoint = new LineTo();
	triangleLeftPoint.xProperty().bind(centerPosition.subtract(halfHandle));
	triangleLeftPoint.yProperty().bind(yCenter.add(halfHandle));

	LineTo triangleRightPoint = new LineTo();
	triangleRightPoint.xProperty().bind(centerPosition.add(halfHandle));
	triangleRightPoint.yProperty().bind(yCenter.add(halfHandle));

	// Apex, then the two base corners, closed into a triangle whose apex points toward smaller y,
	// into the plot.
	path.getElements().setAll(triangleTopPoint, triangleLeftPoint,
		triangleRightPoint, new ClosePath());
    }

    /**
     * Define the path for the vertical triangle handle.
     */
    private void bindVertical(final MarkerPane pane)
    {
	int halfHandle = (int)Math.round(handleWidth / 2);
	SpectrumPlotCanvas canvas = pane.getChartData();
	pixelPosition.bind(new DoubleBinding() {
	    {
		super.bind(canvas.plotAreaProperty(), canvas.visibleRangeProperty(), bounds);
	    }

	    @Override
	    protected double computeValue()
	    {
		// Vertical markers use the rectangle's maxY, not the midpoint used in the horizontal case,
		// with the same false flag MarkerPane passes when converting y coordinates.
		double pos = bounds.get().getMaxY();

		return (int)canvas.toPixelCoordinate(pos, false);
	    }
	});

	centerPosition.bind(new DoubleBinding() {
	    {
		super.bind(canvas.plotAreaProperty(), pixelPosition);
	    }

	    @Override
	    protected double computeValue()
	    {
		Rectangle2D rect = canvas.getPlotArea();
		Range range = new Range(rect.getMinY(), rect.getMaxY());
		return range.clamp(pixelPosition.get());
	    }
	});

	IntegerBinding xCenter = Bindings.selectInteger(canvas.plotAreaProperty(),
		"maxX");

	MoveTo triangleTopPoint = new MoveTo();
	triangleTopPoint.xProperty().bind(xCenter.subtract(halfHandle));
	triangleTopPoint.yProperty().bind(centerPosition);

	LineTo triangleBottomPoint = new LineTo();
	triangleBottomPoint.xProperty().bind(xCenter.add(halfHandle));
	triangleBottomPoint.yProperty().bind(centerPosition.subtract(halfHandle));

	LineTo triangleRightPoint = new LineTo();
	triangleRightPoint.xProperty().bind(xCenter.add(halfHandle));
	triangleRightPoint.yProperty().bind(centerPosition.add(halfHandle));

	// The first point lies half a handle left of the plot's maxX edge at the marker's height and
	// the other two lie half a handle right of it, so the triangle points left into the plot.
	path.getElements().setAll(triangleTopPoint, triangleBottomPoint,
		triangleRightPoint, new ClosePath());
    }

    /**
     * Define the short line across the handle, shown when the line is made visible.
     */
    private void bindStemLine(final MarkerPane pane)
    {
	// With handleWidth 12 and strokeWidth 3, the stem extends 7 px ((int)(6 + 1.5)) to either side
	// of the marker and sits 10 px ((int)(12 - 1.5)) beyond the plot edge, past the handle's base
	// at 6 px.
	int lineHalfLength = (int)(handleWidth / 2 + strokeWidth / 2);
	int handleLength = (int)(handleWidth - strokeWidth / 2);
	SpectrumPlotCanvas canvas = pane.getChartData();

	if (getOrientation() == Orientation.HORIZONTAL)
	{
	    stemLine.startXProperty().bind(centerPosition
		    .subtract(lineHalfLength));
	    stemLine.endXProperty().bind(centerPosition
		    .add(lineHalfLength));
	    stemLine.startYProperty().bind(Bindings.selectInteger(canvas.plotAreaProperty(), "maxY")
		    .add(handleLength));
	    // endY follows startY, so the stem stays a straight line parallel to the axis.
	    stemLine.endYProperty().bind(stemLine.startYProperty());
	}
	else
	{
	    stemLine.startXProperty().bind(Bindings.selectInteger(canvas.plotAreaProperty(), "maxX")
		    .add(handleLength));
	    stemLine.endXProperty().bind(stemLine.startXProperty());
	    stemLine.startYProperty().bind(centerPosition
		    .subtract(lineHalfLength));
	    stemLine.endYProperty().bind(centerPosition
		    .add(lineHalfLength));
	}

	stemLine.strokeProperty().bind(strokeColor);
	stemLine.setMouseTransparent(true);
	stemLine.setStrokeWidth(lineWidth);
	stemLine.setStrokeType(StrokeType.OUTSIDE);
	// Shown only after setLineVisible(true); hidden by default.
	stemLine.visibleProperty().bind(lineVisible);
    }

    /**
     * Define the line from the pixel override position to the marker position.
     */
    private void bindHighlight(final MarkerPane pane)
    {
	DoubleBinding startPos = new DoubleBinding() {
	    {
		super.bind(pixelOverride, centerPosition);
	    }

	    @Override
	    protected double computeValue()
	    {
		// With no override the line starts and ends at centerPosition; the visibility binding
		// below hides it in that case.
		return (pixelOverride.get() == null)
			? centerPosition.get()
			: pixelOverride.get().doubleValue();
	    }
	};

	SpectrumPlotCanvas canvas = pane.getChartData();

	if (getOrientation() == Orientation.HORIZONTAL)
	{
	    highlightLine.startXProperty().bind(startPos);
	    highlightLine.endXProperty().bind(centerPosition);

	    IntegerBinding yCenter = Bindings.selectInteger(canvas.plotAreaProperty(),
		    "maxY");
	    highlightLine.startYProperty().bind(yCenter);
	    highlightLine.endYProperty().bind(highlightLine.startYProperty());
	}
	else
	{
	    IntegerBinding xCenter = Bindings.selectInteger(canvas.plotAreaProperty(),
		    "maxX");
	    highlightLine.startXProperty().bind(xCenter);
	    highlightLine.endXProperty().bind(highlightLine.startXProperty());

	    highlightLine.startYProperty().bind(startPos);
	    highlightLine.endYProperty().bind(centerPosition);
	}

	highlightLine.strokeProperty().bind(strokeColor);
	highlightLine.setMouseTransparent(true);
	highlightLine.setStrokeWidth(strokeWidth);
	highlightLine.setStrokeLineCap(StrokeLineCap.ROUND);
	// The pane moves this line out of the group into its background, so the group's visibility no
	// longer covers it; binding it to visibleProperty and, below, opacityProperty keeps it in step
	// with the marker.
	highlightLine.visibleProperty()
		.bind(Bindings.isNotNull(pixelOverride)
			.and(Bindings.equal(startPos, centerPosition).not())
			.and(visibleProperty()));
	highlightLine.opacityProperty().bind(opacityProperty());
    }

    private void bindHitArea(final MarkerPane pane)
    {
	// With handleWidth 12, strokeWidth 3 and an arrowLength of 8, lineHalfLength is 9 and
	// handleLength 14, so the horizontal hit area is 18 px wide, starts 14 px above the plot edge
	// and is 56 px tall, reaching 42 px below it.
	int lineHalfLength = (int)(handleWidth / 2 + strokeWidth);
	int handleLength = (int)(arrowLength + handleWidth / 2);
	SpectrumPlotCanvas canvas = pane.getChartData();

	if (getOrientation() == Orientation.HORIZONTAL)
	{
	    hitArea.xProperty().bind(centerPosition
		    .subtract(lineHalfLength));
	    hitArea.yProperty().bind(Bindings.selectInteger(canvas.plotAreaProperty(), "maxY")
		    .subtract(handleLength));
	    hitArea.setWidth(lineHalfLength * 2);
	    hitArea.setHeight(handleLength * 4);
	}
	else
	{
	    hitArea.yProperty().bind(centerPosition
		    .subtract(lineHalfLength));
	    hitArea.xProperty().bind(Bindings.selectInteger(canvas.plotAreaProperty(), "maxX")
		    .subtract(handleLength));
	    hitArea.setWidth(handleLength * 4);
	    hitArea.setHeight(lineHalfLength * 2);
	}

	hitArea.setMouseTransparent(false);
	// Opacity 0 keeps the rectangle invisible but still pickable, which visible=false would not.
	hitArea.setOpacity(0);
	// MarkerPane.findMarker and drag read this user data to turn a clicked node into its Marker.
	hitArea.setUserData(this);
    }

    /**
     * Return the shape to use for highlighting.
     */
    Shape getHighlightShape()
    {
	// Package-private so MarkerPane can move this line into its background and find it again when
	// removing the marker.
	return highlightLine;
    }

    /**
     * Return the index of this marker within the axis.
     */
    public int getIndex()
    {
	return index;
    }

    public Orientation getOrientation()
    {
	return orientation;
    }

    public double getPixelPosition()
    {
	// The unclamped position, which MarkerPane.drag converts back to data coordinates as the
	// marker's starting point.
	return pixelPosition.get();
    }

    public void setColor(final Color color)
    {
	colorProperty.set(color);
    }

    public void setHighlighted(final boolean value)
    {
	highlighted.set(value);
    }

    public void setLineVisible(final boolean value)
    {
	lineVisible.set(value);
    }

    public void setPixelOverride(final Double px)
    {
	// null, NaN or infinity hides the highlight line.
	pixelOverride.set(px);
    }

    @Override
    public String toString()
    {
	boolean horizontal = (getOrientation() == Orientation.HORIZONTAL);
	// Produces, for example, "[Marker: X2 (340.0 px)]": X for horizontal, Y for vertical, with the
	// unclamped pixel position.
	return "[" + Marker.class.getSimpleName() + ": "
		+ (horizontal ? "X" : "Y") + getIndex()
		+ " (" + pixelPosition.get() + " px)]";
    }
}
