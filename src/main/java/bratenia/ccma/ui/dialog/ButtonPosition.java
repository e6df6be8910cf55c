package bratenia.ccma.ui.dialog;

import bratenia.ccma.messages.CommonMessages;

/**
 * Where a dialog button goes: OK and Cancel, and the custom buttons at the right (beside them)
 * or at the left of the button bar. Each position has a default button label.
 */
public enum ButtonPosition {
    OK, CANCEL, CUSTOM_RIGHT, CUSTOM_LEFT;

    /** The label of a button at this position that is given no text. */
    public String getLabel() {
        switch (this) {
            case OK: return CommonMessages.buttonDialogOKButtonText$;
            case CANCEL: return CommonMessages.buttonDialogCancelButtonText$;
            case CUSTOM_RIGHT: return CommonMessages.buttonDialogCustomRightButtonText$;
            default: return CommonMessages.buttonDialogCustomLeftButtonText$;
        }
    }
}
