package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.ClusterIndex;
import bratenia.ccma.core.units.PH;

import java.util.Iterator;
import java.util.Map;

/**
 * A set of peak snapshots at one pH region, iterated as peaks and owning its coupling links.
 */
public interface Sample extends Iterable<SpectrumSlice> {

    Profile getProfile();

    PH getPH();

    /**
     * @return the compound concentration
     */
    double getConcentration();

    /**
     * @return the calcium concentration
     */
    double getCalciumConcentration();

    /**
     * @return the acquisition time
     */
    double getAcquisitionTime();


    @Override
    Iterator<SpectrumSlice> iterator();

    void addCoupling( Coupling lhs, Coupling rhs );

    /**
     * Returns the coupling linked to the given one, or null if none; Profile relies on identity of
     * the result.
     */
    Coupling getCoupling( Coupling other );

    void removeCoupling( Coupling coupling );

    Map<Coupling, Coupling> getLinkMap();

    /**
     * Regenerate derived data, e.g. after the profile frequency changed.
     */
    void regenerate();

    ClusterIndex getClusterIndex();

    /**
     * @param cluster Cluster to be added
     */
    void addCluster( SpectrumSlice cluster );

    /**
     * @param cluster Cluster to be removed
     */
    void removeCluster( SpectrumSlice cluster );

    void replaceCluster( SpectrumSlice cluster );

    void resetCluster( SpectrumSlice cluster );

    void clearCoupling( SpectrumSlice cluster );

    void updateCoupling( Coupling coupling );

    void updateLink( SpectrumSlice cluster, Coupling coupling, boolean added );

    void addMarker( PeakSnapShot peak );

    void removeMarker( PeakSnapShot peak );

    void updateMarker( PeakSnapShot peak );

    void addClusterLinks( SpectrumSlice cluster );

    void removeClusterLinks( SpectrumSlice cluster );

    void clusterChanged( SpectrumSlice cluster );

    /** A cluster's height changed; same as {@link #clusterChanged(SpectrumSlice)}. */
    default void heightChanged(SpectrumSlice cluster) {
        clusterChanged(cluster);
    }

    /** @return the pH of the snapshot; same as {@link #getPH()} */
    default PH getPhData() {
        return getPH();
    }
}
