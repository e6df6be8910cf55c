package bratenia.ccma.app.ui.widgets.field.status;

/**
 * The status of a plain text field: empty, rejected or accepted.
 */
public enum ValidationKind implements FieldStatus {
    NULL, INVALID, VALID;

    @Override
    public boolean isValid() { return this != INVALID; }
}
