package bratenia.ccma.ui.dialog;

import com.google.common.base.Preconditions;

import javafx.scene.control.ButtonBase;

/**
 * A button of a {@link ButtonDialog} and its position in the button bar.
 */
final class ButtonBinding {

    private final ButtonBase button;
    private final ButtonPosition position;

    ButtonBinding(ButtonBase button, ButtonPosition position) {
        Preconditions.checkNotNull(button);
        Preconditions.checkNotNull(position);
        this.button = button;
        this.position = position;
    }

    ButtonBase getButton() {
        return button;
    }

    ButtonPosition getPosition() {
        return position;
    }
}
