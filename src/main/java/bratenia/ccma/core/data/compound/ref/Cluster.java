package bratenia.ccma.core.data.compound.ref;

import bratenia.ccma.app.data.compound.model.Compound;

import java.util.Objects;

/**
 * Names one cluster of a compound in a profile: the compound's key and the cluster's index.
 * Immutable; ordered by compound, then index.
 */
public final class Cluster implements Comparable<Cluster>
{
    private final CompoundId compound;
    private final int index;

    public Cluster(final CompoundId compound, final int index)
    {
        this.compound = Objects.requireNonNull(compound);
        this.index = index;
    }

    public Compound getCompound() { return Compound.of(compound); }

    public Compound getCompoundKey() { return Compound.of(compound); }

    public CompoundId getCompoundId() { return compound; }

    /** @return the cluster's index within its compound */
    public int getIndex() { return index; }

    public int getId() { return index; }

    public int getCluster() { return index; }

    public int getBaseIndex() { return index; }

    public int getBinIndex() { return index; }

    public int getPeak() { return index; }

    /** @return the compound's name and the cluster's number, as shown to the user */
    public String getName() { return compound.getName() + " #" + (index + 1); }

    @Override
    public int compareTo(final Cluster o)
    {
        final int c = compound.compareTo(o.compound);
        return c != 0 ? c : Integer.compare(index, o.index);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Cluster && compound.equals(((Cluster) o).compound) && index == ((Cluster) o).index;
    }

    @Override
    public int hashCode()
    {
        return compound.hashCode() * 31 + index;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
