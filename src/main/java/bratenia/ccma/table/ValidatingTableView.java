/*
 * Keeps an errors property that reports validation problems for the table. It has two sources:
 * validationError, which a text listener sets from an attached ValueField's validity, and the
 * status column's value for the one selected row. A selection listener rebinds errors on every
 * selection change. With exactly one selected row it follows that row's status errors; otherwise
 * it follows only validationError. In both cases a non-null validationError takes precedence.
 * setTextField moves the text listener between fields and re-evaluates it at once, and dispose
 * removes the listener, unbinds errors and detaches the field.
 */
package bratenia.ccma.table;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.client.ui.table.column.ValidationError;
import bratenia.ccma.client.ui.table.column.StandardColumns;
import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.ui.field.ValueField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;

import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;

/**
 * A table view that has some validation capability, including an errors property.
 * A simple error regarding the source of a text field value can be set, and a complex error (which could be
 * a simple one too) can be bound to a status cell in the corresponding source row.
 */
public abstract class ValidatingTableView extends ConfigurableTableView {

    /**
     * Shared "no errors" value, so the multi-row binding yields an empty set rather than null.
     */
    private static final ImmutableSortedSet EMPTY_ERRORS = ImmutableSortedSet.of();

    private final SimpleObjectProperty<ImmutableSortedSet> errors = new SimpleObjectProperty(EMPTY_ERRORS);
    /**
     * The text field's error; null when the field is valid or absent.
     */
    private final SimpleObjectProperty<ValidationError> validationError = new SimpleObjectProperty(null);

    // The table's only text field (none or one).
    private ValueField textField = null;
    /**
     * Kept so dispose can remove it from the selected-items list.
     */
    private ListChangeListener selectionListener;
    /**
     * Kept so it can be moved from one text field to the next.
     */
    private ChangeListener textListener;


    public ValidatingTableView(TableOwner parent, Set<? extends ColumnMeta> columnMetas, String settingsKey) {
        super(parent, columnMetas, settingsKey);

        bindSelection();
    }

    @Override
    public void dispose() {
        unbindSelection();
        super.dispose();
    }

    /**
     * Binds the validation errors property to update when table row selection changes.
     */
    private void bindSelection() {
        final ObservableList<BaseCompound> selectedItems = getSelectionModel().getSelectedItems();
        selectionListener = new ListChangeListener() {
            @Override
            public void onChanged(Change c) {
                // Drops the previous selection's binding before choosing the new one.
                errors.unbind();
                // With zero or several rows selected, only the text field error is shown; for
                // example, two rows with a valid field give the empty set.
                if (selectedItems.size() != 1) {
                    errors.bind(Bindings.createObjectBinding(new Callable<ImmutableSortedSet>() {
                        @Override
                        public ImmutableSortedSet call() throws Exception {
                            return validationError.get() == null ? EMPTY_ERRORS : ImmutableSortedSet.of(validationError.get());
                        }
                    }, validationError));
                } else if (!selectedItems.isEmpty()){
                    // Exactly one row is selected here.
                    BaseCompound compound = selectedItems.get(0);
                    if (compound != null) {
                        final TableColumn statusColumn = findColumn(StandardColumns.STATUS);
                        final CellDataFeatures param = new CellDataFeatures(ValidatingTableView.this, statusColumn, compound);
                        // Asks the status column's cell value factory for this row's error set
                        // directly, instead of going through a rendered cell.
                        final ObservableValue<ImmutableSortedSet> statusCellErrors =
                                (ObservableValue<ImmutableSortedSet>)statusColumn.getCellValueFactory().call(param);
                        errors.bind(Bindings.createObjectBinding(new Callable<ImmutableSortedSet>() {
                            @Override
                            public ImmutableSortedSet call() throws Exception {
                                return validationError.get() == null ? statusCellErrors.getValue() : ImmutableSortedSet.of(validationError.get());
                            }
                        }, statusCellErrors, validationError));
                    }
                }
            }
        };
        selectedItems.addListener(selectionListener);
        // A null change runs the listener once to bind errors for the initial selection; the
        // listener never reads its argument.
        selectionListener.onChanged(null);

        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                // An invalid field becomes one ERR-level error whose message is the field's
                // display text.
                if (textField != null && !textField.getValidation().isValid()) {
                    String displayText = textField.getDisplayText(false);
                    ValidationError error = new ValidationError(new StatusMessage(displayText, StatusLevel.ERR), 0, null);
                    validationError.set(error);
                } else {
                    validationError.set(null);
                }
            }
        };
    }

    private void unbindSelection() {
        getSelectionModel().getSelectedItems().removeListener(selectionListener);
        errors.unbind();
        // Passing null detaches the listener from the current field and clears validationError
        // through the listener.
        setTextField(null);
    }

    /**
     * Returns the errors property.
     * @return the errors property
     */
    public ObjectProperty getErrors() {
        return errors;
    }

    /**
     * Sets the text field whose validation state is reported as an error.
     * 
     * @param textField the text field to set as the owner's only one; null if none
     */
    public void setTextField(ValueField textField) {
        // Setting the same field again does nothing.
        if (textField != this.textField) {
            String oldValue = "";
            if (this.textField != null) {
                oldValue = this.textField.getText();
                this.textField.textProperty().removeListener(textListener);
            }
            this.textField = textField;
            String newValue = "";
            if (this.textField != null) {
                this.textField.textProperty().addListener(textListener);
                newValue = this.textField.getText();
            }
            // Re-evaluates at once, so validationError reflects the new field's state without
            // waiting for an edit; the listener ignores the old and new text it is passed.
            if (textListener != null) {
                textListener.changed(null, oldValue, newValue);
            }
        }
    }

}
