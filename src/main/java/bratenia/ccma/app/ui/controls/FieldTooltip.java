package bratenia.ccma.app.ui.controls;

import bratenia.ccma.widgets.ActionIcon;

/**
 * The tooltip of an input field or of one of its icons.
 */
public class FieldTooltip extends ActionIcon {

    public FieldTooltip(String text) {
        super(text);
        getStyleClass().add("field-tooltip");
        setWrapText(true);
    }
}
