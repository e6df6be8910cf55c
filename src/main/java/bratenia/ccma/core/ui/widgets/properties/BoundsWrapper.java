package bratenia.ccma.core.ui.widgets.properties;

import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * A read-only object property wrapper (bounds, positions, ranges) that takes a new value only
 * when it differs (by equals) from the current one. Subclasses check or normalise values in set().
 */
public class BoundsWrapper<T> extends ReadOnlyObjectWrapper<T> {

    public BoundsWrapper() {
        super();
    }

    public BoundsWrapper(T initialValue) {
        super(initialValue);
    }

    @Override
    public void set(T newValue) {
        if (isBound() || !Objects.equals(get(), newValue)) super.set(newValue);
    }
}
