package bratenia.ccma.app.ui.controls.field.status;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;

/**
 * The status of an expression field's value: empty, accepted, unparsable or outside the allowed bounds.
 */
public enum NumberStatus implements FieldStatus {
    VALID, NULL, INVALID, TOO_LOW, TOO_HIGH;

    @Override
    public boolean isValid() { return this == VALID || this == NULL; }
}
