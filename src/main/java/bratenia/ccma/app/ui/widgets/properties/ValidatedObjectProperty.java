package bratenia.ccma.app.ui.widgets.properties;

import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;

/**
 * An object property that takes a new value only when it differs (by equals) from the current
 * one, so listeners hear of real changes only. Subclasses check or normalise values in set().
 */
public class ValidatedObjectProperty<T> extends SimpleObjectProperty<T> {

    public ValidatedObjectProperty() {
        super();
    }

    public ValidatedObjectProperty(T initialValue) {
        super(initialValue);
    }

    @Override
    public void set(T newValue) {
        if (isBound() || !Objects.equals(get(), newValue)) super.set(newValue);
    }
}
