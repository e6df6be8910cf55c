package bratenia.ccma.platform.ui.style;

import javafx.scene.text.Font;

/**
 * Font names used when text is measured outside a styled control.
 */
public final class Fonts {
    /** The family of the platform's default UI font, which dialogs use. */
    public static final String FONT_FAMILY = Font.getDefault().getFamily();

    private Fonts() {
    }
}
