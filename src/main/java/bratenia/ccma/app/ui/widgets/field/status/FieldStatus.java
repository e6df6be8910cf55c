package bratenia.ccma.app.ui.widgets.field.status;

/**
 * The outcome of checking a field's input.
 */
@FunctionalInterface
public interface FieldStatus {

    /** True when the input is acceptable, false for a warning or an error. */
    boolean isValid();
}
