/*
 * Edits a numeric range whose two ends are joined by a connector, with an optional unit label, and
 * produces DOUBLE_RANGE or LONG_RANGE conditions. The range type fixed at construction decides how
 * getCondition converts the field's range; text changes call notifyChanged through a listener that
 * dispose removes.
 */
package bratenia.ccma.argpanes;

import static bratenia.ccma.markup.UiScale.scale;
import static bratenia.utils.StringUtils2.isNullOrEmpty;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static javafx.scene.layout.Priority.ALWAYS;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.field.RangeField;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

class RangeArgPane extends ValueEditor {
  private final FilterValueType rangeType;
  private final RangeField rangeField;
  private Label rangeLabel = new Label();

  private ChangeListener rangeListener;

  RangeArgPane(final FilterValueType rangeType,
                   final String rangeLabelText,
                   final ExpressionValue numericLimits,
                   final double decimalResolution,
                   final String connectorText)
  {
    checkNotNull(rangeType);
    // A non-empty connector text is required; the factory always passes either "and" or "to".
    checkArgument(!isNullOrEmpty(connectorText));

    this.rangeType = rangeType;

    rangeField = new RangeField(numericLimits, decimalResolution);
    rangeField.setConnectorText(connectorText);
    // Null is allowed and set at once, so the editor starts empty and an empty field yields no
    // condition.
    rangeField.nullAllowedProperty().set(true);
    rangeField.setValue((Bounds2) null);

    HBox.setHgrow(rangeField, ALWAYS);
    getChildren().add(rangeField);

    if (rangeLabelText != null) {
      rangeLabel.setText(rangeLabelText);
      rangeLabel.setPadding(new Insets(0, scale(0.25), 0, scale(0.25)));
      getChildren().add(rangeLabel);
    }

    rangeListener = (ov, oldVal, newVal) -> notifyChanged();
    rangeField.textProperty().addListener(rangeListener);
  }

  @Override
  void dispose() {
    rangeField.textProperty().removeListener(rangeListener);
    super.dispose();
  }

  @Override
  Condition2 getCondition() {
    final Range range = (Range) rangeField.getValue();

    Bounds2 criteriaRange = null;
    Condition2 condition = null;

    if (range != null) {
      // DOUBLE_RANGE passes the range through and LONG_RANGE converts it with toLongRange. The
      // constructor accepts any type, but each listed non-range type throws here, and unlisted
      // constants reach default, leaving criteriaRange null.
      switch(rangeType) {
      case DOUBLE_RANGE:
        criteriaRange = range;
        break;

      case LONG_RANGE:
        criteriaRange = range.toLongRange();
        break;

      case COMPOUND:
      case COMPOUND_SET:
      case DATE:
      case DATE_RANGE:
      case DOUBLE:
      case LONG:
      case STRING:
      case FITSTYLE:
      case EMPTY:
        throw new IllegalStateException();

      default:
        break;
      }

      condition = new Condition2(criteriaRange, rangeType);
    }

    return condition;
  }

  @Override
  String getErrorText() {
    String errorText = null;

    // Error text exists only while the field is invalid; otherwise null is returned.
    if (!rangeField.isValid()) {
      errorText = rangeField.getStatusText(false);
    }

    return errorText;
  }

  @Override
  void setValue(Object value) {
    if (value instanceof Bounds2) {
      try {
        // Stored bounds are converted with toRange; if that throws anything, the field is cleared
        // instead of the failure escaping.
        rangeField.setValue(((Bounds2) value).toRange());
      }
      catch (Throwable t) {
        rangeField.setValue((Bounds2) null);
      }
    }
    else {
      // Values that are not Bounds2, null included, clear the field.
      rangeField.setValue((Bounds2) null);
    }
  }

}
