/*
 * Draws the two ends of one range from a marker pane as small filled triangles on the bottom edge
 * of the plot area. The range is the one at a fixed slot in the pane's marker list. Everything is
 * wired with JavaFX bindings in the constructor, so the triangles move, recolour, show and hide by
 * themselves whenever the list, the plot area, the visible data rectangle or the pane's colour,
 * hover or pressed state changes. No refresh call is needed. When the pane is interactive, a
 * transparent padded rectangle over each triangle takes the mouse events.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.legend.SelectionHighlighter;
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
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Pair of arrow markers showing the lower and upper ends of a range on the chart.
 */
public class RangeMarker extends Group {
    /**
     * Each triangle is ARROW_SIZE pixels long along x and ARROW_SIZE pixels tall, centred on the
     * bottom edge of the plot area.
     */
    private static final int ARROW_SIZE = UiScale.scaleToInt(5.0/6.0);
    private static final int HIGHLIGHT_PADDING = UiScale.scaleToInt(2.0/3.0);

    /**
     * Slot in the pane's marker list; it never changes, so after insertions or removals in front
     * of it the marker follows whichever range now sits in that slot.
     */
    private final int index;

    private final Path lowerMarker = new Path();
    private final Path upperMarker = new Path();
    private final Rectangle lowerHitArea = new Rectangle();
    private final Rectangle upperHitArea = new Rectangle();
    /**
     * Per-end colour overrides; null means the triangle takes the pane's colour instead.
     */
    private ObjectProperty<Color> lowerColor = new ValidatedObjectProperty<Color>( null );
    private ObjectProperty<Color> upperColor = new ValidatedObjectProperty<Color>( null );
    /**
     * When true, both triangles are hidden even if the range overlaps the visible span.
     */
    private BooleanProperty hidden = new SimpleBooleanProperty();
    private final ObjectProperty<Range> range = new ValidatedObjectProperty<Range>();
    /**
     * Pixel x of each end, truncated to an int and recomputed whenever the plot area, the visible
     * data rectangle or the range changes.
     */
    private final DoubleProperty lowerPixel = new SimpleDoubleProperty();
    private final DoubleProperty upperPixel = new SimpleDoubleProperty();


    /**
     * Guava's checkArgument throws IllegalArgumentException for a negative index or a null pane;
     * all further state comes from the bindings made in bindToChart.
     */
    public RangeMarker(int index, AbstractMarkerPane markerPane) {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(markerPane != null);

        this.index = index;
        bindToChart(markerPane);
    }


    private void bindToChart(AbstractMarkerPane markerPane) {
        final SpectrumPlotCanvas dim = markerPane.getChartData();
        final ObservableList<Range> markers = markerPane.getMarkers();

        // Bound to the list itself, so any list change invalidates it; a slot past the end gives
        // Range.EMPTY, e.g. index 3 on a two-entry list.
        ObjectBinding<Range> rangeBinding = new ObjectBinding<Range>() {
            {
                super.bind(markers);
            }

            @Override
            protected Range computeValue() {
                return index < markers.size() ? markers.get(index) : Range.EMPTY;
            }
        };

        // Maps a null list entry to Range.EMPTY, so the pixel and visibility bindings below can
        // call getLower, getUpper and overlaps without a null check.
        range.bind(new ObjectBinding<Range>() {
            {
                super.bind(rangeBinding);
            }

            @Override
            protected Range computeValue() {
                return rangeBinding.get() == null ? Range.EMPTY : rangeBinding.get();
            }
        });

        // An unbounded or NaN lower end goes to -9999999 and an upper one to 9999999; e.g. a range
        // from negative infinity to 5 puts the left arrow far outside the plot and the right arrow
        // at the pixel of 5.
        lowerPixel.bind(new DoubleBinding() {
            {
                super.bind(dim.plotAreaProperty(), dim.visibleDataRectProperty(), range);
            }

            @Override
            protected double computeValue() {
                double lower = range.get().getLower();

                // Unbounded or undefined ends are placed far off-screen.
                return Double.isInfinite(lower) || Double.isNaN(lower)
                    ? -9999999 : (int) dim.toPixel(lower, true);
            }
        });

        upperPixel.bind(new DoubleBinding() {
            {
                super.bind(dim.plotAreaProperty(), dim.visibleDataRectProperty(), range);
            }

            @Override
            protected double computeValue() {
                double upper = range.get().getUpper();

                return Double.isInfinite(upper) || Double.isNaN(upper)
                    ? 9999999 : (int) dim.toPixel(upper, true);
            }
        });

        // Visibility depends only on whether the visible x span overlaps the range and on the
        // hidden flag; it is not recomputed on plot-area changes alone.
        visibleProperty().bind(
            new BooleanBinding() {
                {
                    super.bind(dim.visibleDataRectProperty(), range);
                }

                @Override
                protected boolean computeValue() {
                    Rectangle2D visibleSpan = dim.getVisibleDataRect();
                    return new Range(visibleSpan.getMinX(), visibleSpan.getMaxX()).overlaps(range.get());
                }
            }.and(hidden.not())
        );

        bindLowerMarker(markerPane);
        bindUpperMarker(markerPane);

        bindHitArea(lowerHitArea, lowerMarker);
        bindHitArea(upperHitArea, upperMarker);

        // The hit areas are added after the triangles, so they lie above them; without an
        // interactive pane there is nothing to catch the mouse, since the triangles are
        // mouse-transparent.
        getChildren().addAll(lowerMarker, upperMarker);

        if (markerPane.isInteractive()) {
            getChildren().addAll(lowerHitArea, upperHitArea);
        }
    }


    private void bindLowerMarker(AbstractMarkerPane markerPane) {
        // For example, an ARROW_SIZE of 5 gives Math.round(2.5) = 3, so the base spans 6 pixels
        // while the length stays 5.
        final int HALF_LENGTH = (int) Math.round(ARROW_SIZE / 2.0);
        final int LENGTH = ARROW_SIZE;

        final IntegerBinding centerYPx = Bindings.selectInteger(markerPane.getChartData().plotAreaProperty(), "maxY");

        // The tip sits on the lower end's pixel at the plot's bottom edge and the base lies LENGTH
        // pixels to its left, so the triangle is outside the range and points right at its end.
        MoveTo origin = new MoveTo();
        origin.xProperty().bind(lowerPixel);
        origin.yProperty().bind(centerYPx);

        LineTo top = new LineTo();
        top.xProperty().bind(lowerPixel.subtract(LENGTH));
        top.yProperty().bind(centerYPx.subtract(HALF_LENGTH));

        LineTo bottom = new LineTo();
        bottom.xProperty().bind(lowerPixel.subtract(LENGTH));
        bottom.yProperty().bind(centerYPx.add(HALF_LENGTH));

        lowerMarker.getElements().setAll(origin, top, bottom, new ClosePath());

        // The cast to Color expects the pane's colour property to hold a Color whenever no
        // lowerColor override is set.
        lowerMarker.fillProperty().bind(new ObjectBinding<Color>() {
            {
                super.bind(markerPane.colorProperty(), lowerColor, markerPane.hoverProperty(), markerPane.pressedProperty());
            }

            @Override
            protected Color computeValue() {
                Color baseColor = lowerColor.get() == null ? (Color) markerPane.colorProperty().get() : lowerColor.get();
                boolean overlayWhite = markerPane.isInteractive()
                    && (markerPane.isHover() || markerPane.isPressed());
                // When the pane is interactive and hovered or pressed, the full colour is shown;
                // otherwise it is paled to 40% of it, the rest white.
                return overlayWhite ? baseColor
                    : ColorUtil.blend(baseColor, SelectionHighlighter.WHITE_COLOR, 0.4f);
            }
        });
        // Without a stroke the triangle is drawn by its fill alone; being mouse-transparent, it
        // lets clicks fall through to the hit area above it.
        lowerMarker.setStroke(null);
        lowerMarker.setMouseTransparent(true);
    }


    /**
     * Mirror of bindLowerMarker: the base lies LENGTH pixels to the right of the upper end's
     * pixel, so the triangle points left.
     */
    private void bindUpperMarker(AbstractMarkerPane markerPane) {
        final int HALF_LENGTH = (int) Math.round(ARROW_SIZE / 2.0);
        final int LENGTH = ARROW_SIZE;

        final IntegerBinding centerYPx = Bindings.selectInteger(markerPane.getChartData().plotAreaProperty(), "maxY");

        MoveTo origin = new MoveTo();
        origin.xProperty().bind(upperPixel);
        origin.yProperty().bind(centerYPx);

        LineTo top = new LineTo();
        top.xProperty().bind(upperPixel.add(LENGTH));
        top.yProperty().bind(centerYPx.subtract(HALF_LENGTH));

        LineTo bottom = new LineTo();
        bottom.xProperty().bind(upperPixel.add(LENGTH));
        bottom.yProperty().bind(centerYPx.add(HALF_LENGTH));

        upperMarker.getElements().setAll(origin, top, bottom, new ClosePath());

        upperMarker.fillProperty().bind(new ObjectBinding<Color>() {
            {
                super.bind(markerPane.colorProperty(), upperColor, markerPane.hoverProperty(), markerPane.pressedProperty());
            }

            @Override
            protected Color computeValue() {
                Color baseColor = upperColor.get() == null ? (Color) markerPane.colorProperty().get() : upperColor.get();
                boolean overlayWhite = markerPane.isInteractive()
                    && ( markerPane.isHover() || markerPane.isPressed());
                return overlayWhite ? baseColor
                    : ColorUtil.blend(baseColor, SelectionHighlighter.WHITE_COLOR, 0.4f);
            }
        });
        upperMarker.setStroke(null);
        upperMarker.setMouseTransparent(true);
    }


    /**
     * The rectangle follows the triangle's bounds in the parent, padded by HIGHLIGHT_PADDING on
     * every side; e.g. bounds at minX 100 with width 5 and a padding of 2 give x 98 and width 9.
     */
    private void bindHitArea(Rectangle hitArea, Shape analog) {
        final int EXPAND = HIGHLIGHT_PADDING;
        final ReadOnlyObjectProperty<Bounds> analogBounds = analog.boundsInParentProperty();

        hitArea.xProperty().bind(Bindings.selectDouble(analogBounds, "minX").subtract(EXPAND));
        hitArea.yProperty().bind(Bindings.selectDouble(analogBounds, "minY").subtract(EXPAND));
        hitArea.widthProperty().bind(Bindings.selectDouble(analogBounds, "width").add(EXPAND * 2));
        hitArea.heightProperty().bind(Bindings.selectDouble(analogBounds, "height").add(EXPAND * 2));

        // Opacity 0 makes it invisible while it is still picked for mouse events; the user data
        // lets a handler that hits the rectangle get back to this RangeMarker.
        hitArea.setMouseTransparent(false);
        hitArea.setOpacity(0);

        hitArea.setUserData(this);
    }


    public int getIndex() {
        return index;
    }


    public void setLowerColor(Color color) {
        lowerColor.set(color);
    }

    public void setUpperColor(Color color) {
        upperColor.set(color);
    }

    public void setHidden(boolean value) {
        hidden.set(value);
    }

    /**
     * Gives the current pixel ends, e.g. "[RangeMarker: 12px to 80px]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(RangeMarker.class.getSimpleName());
        sb.append(": ");
        sb.append(lowerPixel.intValue());
        sb.append("px to ");
        sb.append(upperPixel.intValue());
        sb.append("px]");
        return sb.toString();
    }

}
