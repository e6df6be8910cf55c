package bratenia.ccma.album.legacy;

/**
 * The stored values of one pH snapshot of a legacy album sample: its id, pH, concentrations and
 * acquisition time. Snapshots hand out copies of it.
 */
public interface ClusterIndex
{
    int getPHSnapShotID();

    double getPH();

    double getConcentration();

    double getCalciumConcentration();

    double getAcquisitionTime();
}
