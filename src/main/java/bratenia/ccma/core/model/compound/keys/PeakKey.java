/*
 * Builds a peak key either from a compound with base and peak indices, or from a Cluster and a
 * peak index; getCluster turns the first two back into a Cluster. Ordering, equality and hashing
 * all use the three fields together, so keys sort by compound, then base, then peak, and can serve
 * in hash or tree maps.
 */
package bratenia.ccma.core.model.compound.keys;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Names one peak of a compound in a profile: the compound, the cluster (base) index and the peak's
 * index within the cluster. Immutable.
 */
public final class PeakKey implements Comparable<PeakKey> {
    private final Compound compound;
    private final int base;
    private final int peak;

    public PeakKey(Compound compound, int base, int peak) {
        // A null compound is rejected here because compareTo, equals, hashCode and toString all
        // dereference it.
        Preconditions.checkNotNull(compound);
        this.compound = compound;
        this.base = base;
        this.peak = peak;
    }

    public PeakKey(Cluster cluster, int peak) {
        this(cluster.getCompound(), cluster.getBaseIndex(), peak);
    }

    public Compound getCompound() {
        return compound;
    }

    public int getBaseIndex() {
        return base;
    }

    public int getPeakIndex() {
        return peak;
    }

    /**
     * Each call builds a new Cluster from the compound and base index.
     */
    public Cluster getCluster() {
        return new Cluster(compound, base);
    }

    @Override
    public int compareTo(PeakKey other) {
        // The compound decides first, then the base, then the peak: for one compound, base 1 peak
        // 5 sorts before base 2 peak 0.
        int order = compound.compareTo(other.compound);
        if (order == 0) {
            order = Integer.compare(base, other.base);
        }
        return order != 0 ? order : Integer.compare(peak, other.peak);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeakKey && compound.equals(((PeakKey) o).compound) && base == ((PeakKey) o).base
                && peak == ((PeakKey) o).peak;
    }

    @Override
    public int hashCode() {
        return Objects.hash(compound, base, peak);
    }

    @Override
    public String toString() {
        // Indices are printed as stored, so base 1 and peak 2 give the compound's name followed by
        // " 1:2".
        return compound.getName() + " " + base + ":" + peak;
    }
}
