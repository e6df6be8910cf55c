/*
 * Shows one breakpoint marker. It is made of a solid dot, a hint (a red ring with a diagonal
 * stroke) and an invisible, slightly larger hit circle that receives mouse events and carries this
 * handle as user data. Its data position is bound to the owner's breakpoint list at this handle's
 * index, and falls back to a fixed offscreen point when the list is shorter. The handle is visible
 * only while the canvas viewport contains that position. The dot's screen center is recomputed
 * when plot bounds, viewport or position change, and the ring, stroke and hit circle all follow
 * the dot's center. The hint appears only on Shift-hover without a press.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.markup.UiScale;

import com.google.common.base.Preconditions;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

public final class BreakpointHandle extends Group
{
    /**
     * Used as the position when the list has no entry at this index, so the position binding never
     * yields null.
     */
    private static final Point2D OFFSCREEN_POSITION = new Point2D(-122200.12, -294944);
    private static final int RADIUS = UiScale.scaleToInt(5D / 12);
    private static final int HIT_PADDING = UiScale.scaleToInt(1D / 2);

    /**
     * The ring sits a scaled 2/5 unit outside the dot; all sizes here pass through UiScale.
     */
    private static final int RING_RADIUS = RADIUS + UiScale.scaleToInt(2D / 5);
    private static final Color RING_COLOR = Color.RED;
    private static final int RING_STROKE_WIDTH = UiScale.scaleToInt(1D / 4);

    private final int index;
    private Circle dot = new Circle();
    private Group hint = new Group();
    private Circle hitArea = new Circle();
    /**
     * Starts as null but is replaced by the binding in setup before any child reads it.
     */
    private ObjectProperty<Point2D> position = new ValidatedObjectProperty<>(null);

    /**
     * Creates a handle representing a breakpoint.
     *
     * @param index the index of the breakpoint; must be 0 or greater
     * @param owner the owner that has the breakpoint; must not be {@code null}
     */
    public BreakpointHandle(int index, BreakpointMarkers owner)
    {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(owner != null);
        this.index = index;
        setup(owner);
    }

    private void setup(BreakpointMarkers owner)
    {
        final ObservableList<Point2D> points = owner.getBreakpointPositions();

        position.bind(new ObjectBinding<Point2D>()
        {
            {
                // Invalidated by any change to the list; the handle keeps its index, so after an
                // insert or removal it may show a different breakpoint.
                super.bind(points);
            }

            private Point2D currentPosition()
            {
                return index < points.size() ? points.get(index) : OFFSCREEN_POSITION;
            }

            @Override
            protected Point2D computeValue()
            {
                return currentPosition();
            }
        });

        final SpectrumPlotCanvas canvas = owner.getCanvas();
        visibleProperty().bind(new BooleanBinding() {
            {
                super.bind(canvas.viewportProperty(), position);
            }

            @Override
            protected boolean computeValue()
            {
                // Compares in data coordinates, since the position is the breakpoint value and not
                // a screen point.
                return canvas.getViewport().contains(position.get());
            }
        });

        bindDot(owner);
        bindRing(owner);
        bindHitArea(owner);
        getChildren().addAll(dot, hint, hitArea);
    }

    private void bindDot(BreakpointMarkers owner)
    {
        final SpectrumPlotCanvas canvas = owner.getCanvas();

        dot.centerXProperty().bind(new DoubleBinding()
        {
            {
                super.bind(canvas.plotBoundsProperty(), canvas.viewportProperty(), position);
            }

            @Override
            protected double computeValue()
            {
                // The flag true converts along the horizontal axis, and false (below) along the
                // vertical one.
                return canvas.valueToScreen(position.get().getX(), true);
            }
        });

        dot.centerYProperty().bind(new DoubleBinding()
        {
            {
                super.bind(canvas.plotBoundsProperty(), canvas.viewportProperty(), position);
            }

            @Override
            protected double computeValue()
            {
                return canvas.valueToScreen(position.get().getY(), false);
            }
        });

        dot.setRadius(RADIUS);
        dot.setStroke(null);
        dot.fillProperty().bind(owner.lineColorProperty());
        // Receives no mouse events; these go to the hit circle instead.
        dot.setMouseTransparent(true);
    }

    private void bindRing(BreakpointMarkers owner)
    {
        Preconditions.checkArgument(owner != null);

        Circle ring = new Circle();
        ring.centerXProperty().bind(dot.centerXProperty());
        ring.centerYProperty().bind(dot.centerYProperty());
        ring.setRadius(RING_RADIUS);
        ring.setFill(null);
        ring.setStrokeWidth(RING_STROKE_WIDTH);
        ring.setStroke(RING_COLOR);
        Line line = new Line();

        // Both ends lie just inside the ring; with RING_RADIUS 7, length 6 puts the ends about
        // (-4.24, 4.24) and (4.24, -4.24) from the center. Since screen Y grows downward, the
        // stroke runs from lower left to upper right.
        int length = (RING_RADIUS - 1);
        double lineStartAngle = Math.toRadians(135);
        double lineEndAngle = Math.toRadians(-45);
        line.startXProperty().bind(dot.centerXProperty().add(length * Math.cos(lineStartAngle)));
        line.startYProperty().bind(dot.centerYProperty().add(length * Math.sin(lineStartAngle)));
        line.endXProperty().bind(dot.centerXProperty().add(length * Math.cos(lineEndAngle)));
        line.endYProperty().bind(dot.centerYProperty().add(length * Math.sin(lineEndAngle)));
        line.setStroke(RING_COLOR);
        line.setStrokeWidth(RING_STROKE_WIDTH);

        hint.getChildren().setAll(line, ring);
        hint.setMouseTransparent(true);
        // Shown only while the hit circle is hovered with Shift held and not pressed.
        hint.visibleProperty().bind(hitArea.hoverProperty().and(owner.getHost().getModifierTracker().shiftDownProperty())
                                           .and(hitArea.pressedProperty().not()));
    }

    private void bindHitArea(BreakpointMarkers owner)
    {
        Preconditions.checkArgument(owner != null);

        // Invisible, larger circle that receives the mouse events for this handle.
        hitArea.centerXProperty().bind(dot.centerXProperty());
        hitArea.centerYProperty().bind(dot.centerYProperty());
        // Widens the clickable radius past the dot by the scaled padding.
        hitArea.setRadius(RADIUS + HIT_PADDING);
        hitArea.setMouseTransparent(false);
        // Zero opacity hides the circle, but it still takes mouse events because it stays visible
        // and not mouse-transparent.
        hitArea.setOpacity(0);
        // Lets code that gets events from the hit circle find the handle it belongs to.
        hitArea.setUserData(this);
    }

    /**
     * Gets the circular center part of this handle that is drawn solid.  This shape is visible, but not sensitive
     * to mouse clicks. The return value will never be {@code null}.
     */
    Shape getDot()
    {
        return dot;
    }

    /** Gets the index of this breakpoint handle. */
    public int getIndex()
    {
        return index;
    }

    /**
     * Returns {@code true} if the handle's hint is visible.
     */
    public boolean isHintVisible()
    {
        return hint.isVisible();
    }

    @Override
    public String toString()
    {
        // For example, index 3 gives "[BreakpointHandle: breakpoint 3]".
        return "[" + BreakpointHandle.class.getSimpleName() + ": breakpoint " + getIndex() + "]";
    }

}
