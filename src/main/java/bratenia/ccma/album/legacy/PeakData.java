package bratenia.ccma.album.legacy;

/**
 * The stored values of one peak of a legacy album cluster: its index among the cluster's lines,
 * its offsets from the position, height and width the couplings give it, and that position.
 */
public interface PeakData {
    int getJIndexID();

    void setJIndexID(int id);

    double getCenterOffsetHz();

    void setCenterOffsetHz(double hz);

    double getHeightOffsetSi();

    void setHeightOffsetSi(double offset);

    double getWidthOffsetSw();

    void setWidthOffsetSw(double offset);

    /** @return the line position the couplings give, in Hz from the cluster center */
    double getJCouplingCenterHz();

    void setJCouplingCenterHz(double hz);
}
