package bratenia.ccma.cache;

import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * Told when cached peak indices of the {@link PeakIndexCache} are no longer valid.
 */
public interface PeakIndexListener {

    void peakIndicesInvalidated(CompoundId compound);

    void allPeakIndicesInvalidated();
}
