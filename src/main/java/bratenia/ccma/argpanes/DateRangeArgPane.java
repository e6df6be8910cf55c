/*
 * Edits a date range argument, starting empty with the "and" connector between its ends. Every
 * text change calls notifyChanged; getCondition wraps a non-null range as DATE_RANGE, and
 * getErrorText returns the field's status only when it is invalid.
 */
package bratenia.ccma.argpanes;

import static bratenia.ccma.ui.field.RangeField2.andConnectorText;
import static javafx.scene.layout.Priority.ALWAYS;

import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.field.DateRangeField;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.DateRange;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.HBox;

final class DateRangeArgPane extends ValueEditor {
  private final DateRangeField dateRangeField = new DateRangeField();
  /**
   * Kept in a field so dispose can remove the same listener instance it added.
   */
  private ChangeListener dateListener;

  DateRangeArgPane() {
    // Allowing null makes an empty field a legal state that yields no condition rather than an
    // error.
    dateRangeField.nullAllowedProperty().set(true);
    dateRangeField.setValue((Bounds2) null);
    dateRangeField.setConnectorText(andConnectorText);

    HBox.setHgrow(dateRangeField, ALWAYS);
    getChildren().add(dateRangeField);

    dateListener = (ov, oldVal, newVal) -> notifyChanged();
    dateRangeField.textProperty().addListener(dateListener);
  }

  @Override
  void dispose() {
    dateRangeField.textProperty().removeListener(dateListener);
    super.dispose();
  }

  @Override
  Condition2 getCondition() {
    final DateRange dateRange = (DateRange) dateRangeField.getValue();

    Condition2 result = null;

    if (dateRange != null) {
      result = new Condition2(dateRange, FilterValueType.DATE_RANGE);
    }

    return result;
  }

  @Override
  String getErrorText() {
    String errorString = null;

    if (!dateRangeField.isValid()) {
      errorString = dateRangeField.getStatusText(false);
    }

    return errorString;
  }

  @Override
  void setValue(Object value) {
    if (value instanceof DateRange) {
      dateRangeField.setValue((DateRange) value);
    }
    else {
      dateRangeField.setValue((Bounds2) null);
    }
  }

}
