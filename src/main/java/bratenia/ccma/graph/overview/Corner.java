package bratenia.ccma.graph.overview;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A corner handle of the zoom box of a {@link ZoomMover}: dragging it resizes the box, keeping the
 * opposite corner ({@link #getAnchor}) in place. Shown only while the graph is zoomed.
 */
abstract class Corner extends Rectangle {
    Corner(final ZoomMover mover, final BooleanBinding zoomed, final ObjectProperty box) {
        super(ZoomMover.HANDLE_SIZE * 2, ZoomMover.HANDLE_SIZE * 2, Color.TRANSPARENT);
        visibleProperty().bind(zoomed);
        setUserData((ZoomMover.DragHandler) (pick, current, state) -> {
            final Point2D anchor = state == null ? getAnchor((Bounds) box.get()) : (Point2D) state;
            box.set(new BoundingBox(anchor.getX(), anchor.getY(),
                    current.getX() - anchor.getX(), current.getY() - anchor.getY()));
            return anchor;
        });
    }

    /** The corner of the box that stays in place while this handle is dragged. */
    public abstract Point2D getAnchor(Bounds box);
}
