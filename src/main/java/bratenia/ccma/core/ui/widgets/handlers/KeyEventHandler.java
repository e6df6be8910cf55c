package bratenia.ccma.core.ui.widgets.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * A handler or filter of key events.
 */
@FunctionalInterface
public interface KeyEventHandler extends EventHandler<KeyEvent> {
}
