/*
 * Offers the two fit styles in a combo box. Selecting one notifies the row, and getCondition wraps
 * the choice as a FITSTYLE condition.
 */
package bratenia.ccma.argpanes;

import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

/**
 * Chooses a fit style: peak-based or region-based (the values compound set files hold).
 */
final class FitStyleArgPane extends ValueEditor {

    static final String PEAK_BASED = "peak-based";
    static final String REGION_BASED = "region-based";

    private final ComboBox<String> styleBox = new ComboBox<>(FXCollections.observableArrayList(PEAK_BASED, REGION_BASED));

    FitStyleArgPane() {
        // Starts on peak-based, so a new rule gives a condition before any choice is made.
        styleBox.setValue(PEAK_BASED);
        styleBox.setOnAction(e -> notifyChanged());
        getChildren().add(styleBox);
    }

    @Override
    void dispose() {
        // Clears the action so that later selections no longer notify the detached row.
        styleBox.setOnAction(null);
        super.dispose();
    }

    @Override
    Condition2 getCondition() {
        return styleBox.getValue() == null ? null : new Condition2(styleBox.getValue(), FilterValueType.FITSTYLE);
    }

    @Override
    void setValue(Object value) {
        // Anything but the region-based string, null included, shows peak-based.
        styleBox.setValue(REGION_BASED.equals(value) ? REGION_BASED : PEAK_BASED);
    }
}
