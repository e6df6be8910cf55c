package bratenia.ccma.common.data.spectrum;

import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * The compound whose clusters the profiler graph shows in detail: its id and which cluster (bin)
 * indices it has.
 */
public interface AxisConfig {

    CompoundId getId();

    boolean hasCluster(int cluster);

    /** @return whether the compound has a cluster at the bin index */
    default boolean containsBin(final int bin) {
        return hasCluster(bin);
    }
}
