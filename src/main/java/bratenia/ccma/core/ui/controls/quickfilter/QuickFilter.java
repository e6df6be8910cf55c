package bratenia.ccma.core.ui.controls.quickfilter;

import com.google.common.base.Preconditions;

/**
 * A named test of items of one type, as a quick filter applies it; filters of the same name are
 * equal.
 */
public abstract class QuickFilter<T> {
    private final String name;

    protected QuickFilter(final String name) {
        Preconditions.checkNotNull(name);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract boolean matches(T item);

    @Override
    public boolean equals(final Object o) {
        return o instanceof QuickFilter && name.equals(((QuickFilter<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
