package bratenia.ccma.common.ui.widgets.field.validation;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;

/**
 * The outcome of validating a field's text: a valid value, no value, or text that is not valid.
 */
public enum Validation implements FieldStatus
{
    VALID(true),
    NULL(true),
    INVALID(false);

    private final boolean valid;

    Validation(final boolean valid)
    {
        this.valid = valid;
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }
}
