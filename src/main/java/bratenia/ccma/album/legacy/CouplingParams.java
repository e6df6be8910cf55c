package bratenia.ccma.album.legacy;

/**
 * The stored values of one J-coupling level: its index in the cluster, its splitting factor
 * (number of equivalent neighbours) and its coupling constant in Hz.
 */
public interface CouplingParams {
    int getJLevelIndex();

    void setJLevelIndex(int level);

    int getSplittingFactor();

    double getJCouplingHz();
}
