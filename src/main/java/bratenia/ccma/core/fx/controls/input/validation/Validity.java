package bratenia.ccma.core.fx.controls.input.validation;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;

/**
 * A field status that is only valid or invalid.
 */
@FunctionalInterface
public interface Validity extends FieldStatus {
    Validity VALID = () -> true;
    Validity INVALID = () -> false;
}
