package bratenia.ccma.core.fx.controls.input.validation;

import bratenia.ccma.app.ui.widgets.field.status.ValidationKind;

/**
 * The states a text field's validation takes, as {@link ValidationKind} gives them.
 */
public interface ValidationState {
    ValidationKind NULL = ValidationKind.NULL;
    ValidationKind INVALID = ValidationKind.INVALID;
    ValidationKind VALID = ValidationKind.VALID;
}
