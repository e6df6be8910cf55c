package bratenia.ccma.core.ui.widget;

import com.google.common.base.Preconditions;

import javafx.event.Event;
import javafx.scene.Node;

/**
 * Hands a graph layer's mouse event on to another layer, as if it had been aimed at that layer.
 */
public final class WidgetEvents {

    private WidgetEvents() {
    }

    /** Consumes the event on the source and fires a copy of it at the target. */
    public static void dispatch(Event event, Node source, Node target) {
        Preconditions.checkNotNull(event);
        Preconditions.checkNotNull(target);
        event.consume();
        target.fireEvent(event.copyFor(source, target));
    }
}
