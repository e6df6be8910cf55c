package bratenia.ccma.cache;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * Told when cached peak indices of the {@link PeakIndexCache} are no longer valid, that is when
 * the clusters a compound matches in the spectrum may have changed. The views listen under their
 * own names (the compound's clusters, its match); each hook not overridden ignores the event.
 */
public interface PeakIndexListener {

    default void peakIndicesInvalidated(CompoundId compound) {
        compoundClustersChanged(compound);
        matchChanged(Compound.of(compound));
    }

    default void allPeakIndicesInvalidated() {
        clustersChanged();
        matchesChanged();
    }

    default void compoundClustersChanged(CompoundId compound) {
    }

    default void clustersChanged() {
    }

    default void matchChanged(Compound compound) {
    }

    default void matchesChanged() {
    }
}
