package bratenia.ccma.album.legacy;

import bratenia.utils.range.Range;

/**
 * The stored values of one cluster of a legacy album snapshot or template.
 */
public interface ClusterData {
    int getClusterID();

    void setClusterID(int id);

    int getProtonNumber();

    void setProtonNumber(int count);

    double getCenterPPM();

    void setCenterPPM(double ppm);

    /** @return height relative to the reference (DSS) peak */
    double getHeightSi();

    void setHeightSi(double height);

    /** @return width relative to the reference (DSS) peak */
    double getWidthSw();

    void setWidthSw(double width);

    /** @return the transform window in ppm */
    Range getTransformWindowPPM();

    void setTransformWindowPPM(Range window);

    double getExchangeFactor();

    void setExchangeFactor(double value);

    double getAFactor();

    void setAFactor(double value);

    double getT2();

    void setT2(double value);

    boolean isValid();
}
