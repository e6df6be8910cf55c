package bratenia.ccma.graph.overview;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * An edge handle of the zoom box of a {@link ZoomMover}: dragging it moves that edge, keeping the
 * opposite one ({@link #getAnchor}) in place. A horizontal edge (north, south) moves in y, a
 * vertical one (west, east) in x. Shown only while the graph is zoomed.
 */
abstract class Edge extends Rectangle {
    Edge(final ZoomMover mover, final boolean horizontal, final BooleanBinding zoomed, final ObjectProperty box) {
        super(0, 0, Color.TRANSPARENT);
        visibleProperty().bind(zoomed);
        setUserData((ZoomMover.DragHandler) (pick, current, state) -> {
            final Bounds b = (Bounds) box.get();
            final double anchor = state == null ? getAnchor(b) : (Double) state;
            box.set(horizontal
                    ? new BoundingBox(b.getMinX(), anchor, b.getWidth(), current.getY() - anchor)
                    : new BoundingBox(anchor, b.getMinY(), current.getX() - anchor, b.getHeight()));
            return anchor;
        });
    }

    /** The coordinate of the opposite edge, which stays in place while this one is dragged. */
    public abstract Double getAnchor(Bounds box);
}
