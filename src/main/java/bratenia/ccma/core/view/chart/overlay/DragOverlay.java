package bratenia.ccma.core.view.chart.overlay;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.GraphView;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * A chart layer that is dragged as a whole: mouse presses and drags handed to
 * {@link #handleDragEvent} become steps of {@link #drag}, each from the previous mouse point to the
 * current one, carrying the state the step before returned (null on the first step).
 */
public abstract class DragOverlay extends LayoutRefreshingNode {

    private Point2D lastPoint;
    private Object dragState;

    protected DragOverlay(GraphView host, boolean batched) {
        super(host, batched);
    }

    /** Feeds a mouse event of this layer to the drag under way; a release ends it. */
    protected final void handleDragEvent(MouseEvent event) {
        final Point2D point = new Point2D(event.getX(), event.getY());
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            lastPoint = point;
            dragState = null;
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && lastPoint != null) {
            dragState = drag(this, lastPoint, point, dragState);
            lastPoint = point;
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            lastPoint = null;
            dragState = null;
        }
    }

    /**
     * One step of a drag of the node from begin to end (local coordinates).
     *
     * @return the state handed to the next step of the same drag
     */
    public abstract Object drag(Node node, Point2D begin, Point2D end, Object state);
}
