package bratenia.ccma.chart.input;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.markup.UiScale;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Polygon;

/**
 * A pair of drag handles (triangles) at the left and right edges of an area of the graph, such as
 * the width of a peak: dragging a handle reports the horizontal move to {@link #onDrag}. The
 * subclass sets the area on each refresh with {@link #setHitArea}; no area hides the handles.
 */
public abstract class PanelBase extends LayoutRefreshingNode
{
    /** Width of a handle, in pixels. */
    protected static final double handleWidth = UiScale.scale(0.6);

    /** Width of a thin line, in pixels. */
    protected static final double thinStrokeWidth = 1.0;

    private final Polygon leftHandle = new Polygon();
    private final Polygon rightHandle = new Polygon();
    private Rectangle2D hitArea;

    /** The x where the current drag was last reported, or NaN when not dragging. */
    private double lastX = Double.NaN;
    /** What the subclass returned for the previous step of the drag; null before the first. */
    private Object dragState;
    private boolean draggingLeft;

    protected PanelBase(final GraphView host)
    {
        super(host);
        setPickOnBounds(false);
        for (final Polygon handle : new Polygon[] { leftHandle, rightHandle })
        {
            handle.getStyleClass().add("width-handle");
            handle.setCursor(Cursor.H_RESIZE);
            handle.setVisible(false);
            handle.setOnMousePressed(this::startDrag);
            handle.setOnMouseDragged(this::continueDrag);
            handle.setOnMouseReleased(event -> endDrag());
        }
        getChildren().addAll(leftHandle, rightHandle);
    }

    /** @return the area between the handles, or null */
    protected final Rectangle2D getHitArea()
    {
        return hitArea;
    }

    /** Places the handles at the edges of the area, in visible pixels; null hides them. */
    protected final void setHitArea(final Rectangle2D area)
    {
        hitArea = area;
        leftHandle.setVisible(area != null);
        rightHandle.setVisible(area != null);
        if (area == null)
            return;
        final double y = area.getMinY() + area.getHeight() / 2;
        leftHandle.getPoints().setAll(area.getMinX(), y, area.getMinX() - handleWidth, y - handleWidth,
                area.getMinX() - handleWidth, y + handleWidth);
        rightHandle.getPoints().setAll(area.getMaxX(), y, area.getMaxX() + handleWidth, y - handleWidth,
                area.getMaxX() + handleWidth, y + handleWidth);
    }

    /** Releasing the panel releases what it listens to first. */
    @Override
    public void dispose()
    {
        teardown();
        super.dispose();
    }

    /** Releases the panel's listeners; a subclass releases its own, then calls this. */
    public void teardown()
    {
        setHitArea(null);
    }

    /** Same as {@link #setHitArea}. */
    protected final void setBounds(final Rectangle2D area)
    {
        setHitArea(area);
    }

    /**
     * Called for each step of a drag of a handle.
     *
     * @param fromX the x of the previous step (pixels)
     * @param toX the x now
     * @param leftHandle true when the left handle is dragged, false for the right one
     * @param state what the previous step returned, null for the first step
     * @return the state for the next step
     */
    protected Object onDrag(final double fromX, final double toX, final boolean leftHandle, final Object state)
    {
        return onDragged(fromX, toX, leftHandle, state);
    }

    /** The name some subclasses give {@link #onDrag}; by default the drag changes nothing. */
    protected Object onDragged(final double fromX, final double toX, final boolean leftHandle, final Object state)
    {
        return state;
    }

    private void startDrag(final MouseEvent event)
    {
        if (event.getButton() != MouseButton.PRIMARY)
            return;
        lastX = event.getX();
        dragState = null;
        draggingLeft = event.getSource() == leftHandle;
        event.consume();
    }

    private void continueDrag(final MouseEvent event)
    {
        if (Double.isNaN(lastX))
            return;
        final double x = event.getX();
        if (x != lastX)
        {
            dragState = onDrag(lastX, x, draggingLeft, dragState);
            lastX = x;
        }
        event.consume();
    }

    private void endDrag()
    {
        lastX = Double.NaN;
        dragState = null;
    }
}
