/*
 * Wraps a non-null compound as a map or set key whose equality and hash are the compound's own,
 * and whose text is the compound's name.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.app.data.compound.model.Compound;

import com.google.common.base.Preconditions;

/**
 * The legend key of the line of a pinned compound.
 */
final class CompoundLineKey {
    private final Compound compound;

    CompoundLineKey(Compound compound) {
        // Null is refused here, so equals and hashCode can use the compound without a check.
        Preconditions.checkNotNull(compound);
        this.compound = compound;
    }

    Compound getCompound() {
        return compound;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundLineKey && compound.equals(((CompoundLineKey) o).compound);
    }

    @Override
    public int hashCode() {
        return compound.hashCode();
    }

    @Override
    public String toString() {
        return compound.getName();
    }
}
