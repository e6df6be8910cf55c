package bratenia.ccma.argpanes;

import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.ui.controls.events.ActionHandler;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * The editor of a rule's operand in a {@link RuleRow}: it builds the rule's condition from its
 * input, reports input errors, and tells the row of every change through the handler the row
 * gives it.
 */
abstract class ValueEditor extends HBox {

    private ActionHandler wrappedHandler = null;

    ValueEditor() {
        setAlignment(Pos.CENTER_LEFT);
    }

    /** The condition the input gives, or null while it gives none. */
    Condition2 getCondition() {
        return null;
    }

    Condition2 buildCondition() {
        return getCondition();
    }

    /** The error text of invalid input, or null when the input is valid. */
    String getErrorText() {
        return null;
    }

    String getValueText() {
        return getErrorText();
    }

    /** Shows a condition's value. */
    abstract void setValue(Object value);

    void setWrappedHandler(ActionHandler handler) {
        this.wrappedHandler = handler;
    }

    /** Tells the row that the input changed. */
    @SuppressWarnings("unchecked")
    void notifyChanged() {
        if (wrappedHandler != null) wrappedHandler.handle(new ActionEvent(this, this));
    }

    void notifyOwner() {
        notifyChanged();
    }

    /** Detaches the editor from its row. */
    void dispose() {
        wrappedHandler = null;
    }

    void reset() {
        dispose();
    }
}
