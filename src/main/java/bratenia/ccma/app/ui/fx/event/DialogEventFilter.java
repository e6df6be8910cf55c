package bratenia.ccma.app.ui.fx.event;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * A handler or filter of the mouse, drag and other input events a dialog or control receives.
 */
@FunctionalInterface
public interface DialogEventFilter<T extends Event> extends EventHandler<T> {
}
