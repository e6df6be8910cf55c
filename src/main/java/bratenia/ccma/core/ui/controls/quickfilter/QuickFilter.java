/*
 * Base of named filter terms over library compounds: subclasses test a typed compound, the untyped
 * matches method narrows to it, and equality, hashing and text all go by name alone.
 */
package bratenia.ccma.core.ui.controls.quickfilter;

import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.legacyuuid.BaseCompound;

import com.google.common.base.Preconditions;

/**
 * A named quick filter term that tests the library compounds of the compound table; filters of
 * the same name are equal.
 */
public abstract class QuickFilter<T extends BaseCompound> extends FilterTerm {
    private final String name;

    protected QuickFilter(final String name) {
        // A null name fails here, before the superclass or the field sees it.
        super(Preconditions.checkNotNull(name));
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract boolean matches(T item);

    @SuppressWarnings("unchecked")
    @Override
    public final boolean matches(final Object object) {
        // Non-compounds never match; the cast to T is unchecked, so any compound is assumed to be
        // of the subclass's type.
        return object instanceof BaseCompound && matches((T) object);
    }

    @Override
    public boolean equals(final Object o) {
        // Filters of different subclasses with the same name are equal too.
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
