package bratenia.ccma.core.fx.controls.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * A handler of mouse events, written as a lambda.
 */
@FunctionalInterface
public interface MouseHandler extends EventHandler<MouseEvent> {
}
