package bratenia.ccma.app.ui.controls.field.status;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;

/**
 * The status of a range field: both ends empty, only one filled, too short, an end outside the
 * bounds or unparsable, or accepted.
 */
public enum RangeStatus implements FieldStatus {
    VALID, NULL, HALF_FILLED, TOO_SHORT, TOO_LOW, TOO_HIGH, INVALID;

    @Override
    public boolean isValid() { return this == VALID || this == NULL; }
}
