package bratenia.ccma.core.ui.controls.events;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * A handler of the action events that buttons, fields, menu items and radio buttons fire.
 */
@FunctionalInterface
public interface ActionHandler extends EventHandler<ActionEvent> {
}
