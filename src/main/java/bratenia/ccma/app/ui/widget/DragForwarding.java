package bratenia.ccma.app.ui.widget;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Hands a mouse drag that started on one node over to another: the press is fired on the target,
 * and the drag and release events the source goes on receiving are passed on to it.
 */
public final class DragForwarding {

    private DragForwarding() {
    }

    public static void forwardPress(MouseEvent press, Node source, Node target) {
        if (target == null) {
            return;
        }
        target.fireEvent(press.copyFor(target, target));
        final EventHandler<MouseEvent> relay = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                target.fireEvent(event.copyFor(target, target));
                event.consume();
                if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    source.removeEventFilter(MouseEvent.MOUSE_DRAGGED, this);
                    source.removeEventFilter(MouseEvent.MOUSE_RELEASED, this);
                }
            }
        };
        source.addEventFilter(MouseEvent.MOUSE_DRAGGED, relay);
        source.addEventFilter(MouseEvent.MOUSE_RELEASED, relay);
    }
}
