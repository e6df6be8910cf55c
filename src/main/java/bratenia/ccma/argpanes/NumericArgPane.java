/*
 * Edits a single number within given limits, optionally followed by a unit label. Typing calls
 * notifyChanged through a text listener; getCondition tags the entered value as LONG or DOUBLE
 * from the limits' value class, and setValue only loads a stored number whose class matches those
 * limits.
 */
package bratenia.ccma.argpanes;

import static bratenia.ccma.markup.UiScale.scale;
import static com.google.common.base.Preconditions.checkNotNull;
import static javafx.scene.layout.Priority.ALWAYS;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.field.NumberField;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

class NumericArgPane extends ValueEditor {

  private final NumberField numberField;
  /**
   * Only added to the layout when unit text is supplied.
   */
  private Label unitLabel = new Label();

  private ChangeListener numberListener;

  NumericArgPane(final ExpressionValue numericLimits, final String unitLabelText) {
    checkNotNull(numericLimits);

    numberField = new NumberField(numericLimits);
    numberField.nullAllowedProperty().set(true);
    numberField.setValue((Object)null);

    HBox.setHgrow(numberField, ALWAYS);
    getChildren().add(numberField);

    if (unitLabelText != null) {
      // Scaled quarter-unit padding on both sides keeps the unit text apart from the field.
      unitLabel.setPadding(new Insets(0, scale(0.25), 0, scale(0.25)));
      unitLabel.setText(unitLabelText);
      getChildren().add(unitLabel);
    }    

    numberListener = (ov, oldVal, newVal) -> notifyChanged();
    numberField.textProperty().addListener(numberListener);
  }

  @Override
  void dispose() {
    numberField.textProperty().removeListener(numberListener);
    super.dispose();
  }

  @Override
  Condition2 getCondition() {
    Condition2 condition = null;
    final Object value = numberField.getValue();
    final ExpressionValue limits = numberField.specProperty().get();

    if (value != null) {
      FilterValueType type = null;
      // The type comes from the limits' value class, not from the entered value; any class other
      // than Double or Long throws.
      final Class clazz = limits.getValueClass();
      if (clazz == Double.class) {
        type = FilterValueType.DOUBLE;
      }
      else if (clazz == Long.class) {
        type = FilterValueType.LONG;
      }
      else {
        throw new IllegalStateException("Must add new Type here for numericallimits value class: " + clazz);
      }

      condition = new Condition2(value, type);
    }

    return condition;
  }

  @Override
  String getErrorText() {
    String errorText = null;
    if (!numberField.getValidation().isValid()) {
      errorText = numberField.getStatusText(false);
    }
    return errorText;
  }

  @SuppressWarnings("unchecked")
  @Override
  void setValue(Object value) {
    // The value's class must be assignable from the limits' class, so for example a Long given to
    // Double limits is rejected and the field is cleared.
    if (value != null && value.getClass().isAssignableFrom(numberField.specProperty().get().getValueClass())) {
      // The text is set first, then isNumeric decides whether the number is stored or the value is
      // cleared.
      numberField.setText(value.toString());
      if (numberField.isNumeric()) {
        numberField.setValue((Number)value);
      }
      else {
        numberField.setValue((Object)null);
      }
    }
    else {
      numberField.setValue((Object)null);
    }
  }
}
