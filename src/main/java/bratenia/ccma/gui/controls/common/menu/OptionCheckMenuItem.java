package bratenia.ccma.gui.controls.common.menu;

import javafx.scene.control.CheckMenuItem;

/** A menu option that is switched on or off. */
public class OptionCheckMenuItem extends CheckMenuItem {
    public OptionCheckMenuItem(String text) {
        super(text);
        getStyleClass().add("option-item");
    }
}
