package bratenia.ccma.widgets;

import javafx.scene.control.Tooltip;

/**
 * The tooltip shown over an action's control (buttons, fields, menu-bound actions).
 */
public class ActionIcon extends Tooltip {

    public ActionIcon() {
        super();
    }

    public ActionIcon(String text) {
        super(text);
    }
}
