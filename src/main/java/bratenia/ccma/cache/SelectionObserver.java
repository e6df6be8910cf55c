package bratenia.ccma.cache;

import bratenia.ccma.core.data.compound.ref.CompoundId;

/**
 * Told when a compound enters or leaves a compound collection (the compound cache or the compound
 * selection), and when a batch of loading starts and finishes. Calls arrive on the FX thread.
 */
public interface SelectionObserver {

    /**
     * @param compound the compound
     * @param present true when it was added (loaded or selected), false when it was removed
     */
    void entryChanged(CompoundId compound, boolean present);

    default void loadingStarted() {
    }

    default void loadingFinished() {
    }
}
