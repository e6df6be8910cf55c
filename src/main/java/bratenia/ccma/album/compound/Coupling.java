package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.CouplingParams;

/**
 * One J-coupling level of a cluster: the level's index, its splitting factor (the number of
 * neighbours it couples to) and its coupling constant. Callers also use the names in the second
 * group, which are the same values.
 */
public interface Coupling {
    SpectrumSlice getCluster();

    int getJLevelIndex();

    /** Stores the level's current position in its cluster. */
    void updateJLevelIndex();

    int getSplittingFactor();

    void setSplittingFactor(int factor);

    double getJCouplingHz();

    void setJCouplingHz(double hz);

    CouplingParams getCouplingParams();

    /** @return the splitting factor */
    default int getValue() {
        return getSplittingFactor();
    }

    /** @return the coupling constant in Hz */
    default double getScaledValue() {
        return getJCouplingHz();
    }

    default CouplingParams getParams() {
        return getCouplingParams();
    }

    default SpectrumSlice getSlice() {
        return getCluster();
    }

    default int getIndex() {
        return getJLevelIndex();
    }

    default int getLevelIndex() {
        return getJLevelIndex();
    }

    default void refresh() {
        updateJLevelIndex();
    }

    default int getNeighborCount() {
        return getSplittingFactor();
    }

    default void setNeighborCount(int count) {
        setSplittingFactor(count);
    }

    default double getCouplingHz() {
        return getJCouplingHz();
    }

    default void setCouplingHz(double hz) {
        setJCouplingHz(hz);
    }
}
