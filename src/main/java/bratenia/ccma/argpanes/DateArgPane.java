/*
 * Edits a rule's date operand with a date field. Each text change notifies the row, getCondition
 * wraps the field's value as a DATE condition, and dispose detaches the listener before the base
 * class drops the row's handler.
 */
package bratenia.ccma.argpanes;

import static javafx.scene.layout.Priority.ALWAYS;

import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.field.DateField;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.HBox;

/**
 * Edits a single date (milliseconds since the epoch).
 */
final class DateArgPane extends ValueEditor {

    private final DateField dateField = new DateField();
    /**
     * Kept in a field so that dispose can remove this same listener instance.
     */
    private final ChangeListener dateListener = (ov, oldVal, newVal) -> notifyChanged();

    DateArgPane() {
        HBox.setHgrow(dateField, ALWAYS);
        getChildren().add(dateField);
        dateField.textProperty().addListener(dateListener);
    }

    @Override
    void dispose() {
        dateField.textProperty().removeListener(dateListener);
        super.dispose();
    }

    @Override
    Condition2 getCondition() {
        Object value = dateField.getValue();
        // An empty or unparsed field gives no value, and so no condition yet.
        return value == null ? null : new Condition2(value, FilterValueType.DATE);
    }

    @Override
    String getErrorText() {
        // While validation fails, the field's own display text serves as the error text.
        return dateField.getValidation().isValid() ? null : dateField.getDisplayText(false);
    }

    @Override
    void setValue(Object value) {
        // Values that are not Long are ignored, which leaves the field as it was.
        if (value instanceof Long) dateField.setValue(value);
    }
}
