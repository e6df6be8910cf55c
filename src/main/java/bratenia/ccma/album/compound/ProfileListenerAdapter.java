/*
 * Turns the wide PHSnapShotListener interface into a small set of overridable hooks, so a subclass
 * that follows a profile's clusters, couplings and links overrides only what it needs. Each
 * forwarded event calls exactly one hook with its arguments unchanged. Two pairs, linked with
 * linkAdded and unlinked with linkRemoved, share a hook, so a subclass can't tell the two events
 * of a pair apart. All other events are dropped, among them sample value, peak, spin, marker,
 * cluster reset and cluster change events.
 */
package bratenia.ccma.album.compound;

/**
 * A {@link PHSnapShotListener} that passes the cluster, coupling and link events a profile keeps
 * its snapshots in step with to the hook methods below, which do nothing unless overridden. The
 * events of a snapshot and of the template arrive under different names (linked / linkAdded);
 * both reach the same hook.
 */
public abstract class ProfileListenerAdapter implements PHSnapShotListener {
    /** A cluster was added. */
    public void addCluster(Sample sample, SpectrumSlice cluster) {
    }

    /** A cluster was replaced by one with another id. */
    public void onClusterIdChanged(Sample sample, SpectrumSlice cluster) {
    }

    public void onClusterRemoved(Sample sample, SpectrumSlice cluster) {
    }

    /**
     * Reached from peaksCleared, not from any cluster event.
     */
    public void onClustersCleared(Sample sample) {
    }

    public void onCouplingLinked(Sample sample, Coupling lhs, Coupling rhs) {
    }

    public void onCouplingUnlinked(Sample sample, Coupling lhs, Coupling rhs) {
    }

    /**
     * Reached only from couplingUpdated; couplingsCleared does not call it.
     */
    public void onCouplingChanged(Sample sample, Coupling coupling) {
    }

    /**
     * Receives the added flag exactly as the event carried it.
     */
    public void onLinkUpdated(Sample sample, SpectrumSlice cluster, Coupling coupling, boolean added) {
    }

    public void onLinksCleared(Sample sample) {
    }

    @Override
    public void clusterAdded(Sample sample, SpectrumSlice cluster) {
        addCluster(sample, cluster);
    }

    @Override
    public void clusterReplaced(Sample sample, SpectrumSlice cluster) {
        // A replacement reaches subclasses as an id change of the cluster passed in.
        onClusterIdChanged(sample, cluster);
    }

    @Override
    public void clusterRemoved(Sample sample, SpectrumSlice cluster) {
        onClusterRemoved(sample, cluster);
    }

    @Override
    public void peaksCleared(Sample sample) {
        // Clearing the peaks is treated as clearing every cluster.
        onClustersCleared(sample);
    }

    @Override
    public void linked(Sample sample, Coupling lhs, Coupling rhs) {
        onCouplingLinked(sample, lhs, rhs);
    }

    @Override
    public void linkAdded(Sample sample, Coupling lhs, Coupling rhs) {
        onCouplingLinked(sample, lhs, rhs);
    }

    @Override
    public void unlinked(Sample sample, Coupling lhs, Coupling rhs) {
        onCouplingUnlinked(sample, lhs, rhs);
    }

    @Override
    public void linkRemoved(Sample sample, Coupling lhs, Coupling rhs) {
        onCouplingUnlinked(sample, lhs, rhs);
    }

    @Override
    public void couplingUpdated(Sample sample, Coupling coupling) {
        onCouplingChanged(sample, coupling);
    }

    @Override
    public void linkUpdated(Sample sample, SpectrumSlice cluster, Coupling coupling, boolean added) {
        onLinkUpdated(sample, cluster, coupling, added);
    }

    @Override
    public void linksCleared(Sample sample) {
        onLinksCleared(sample);
    }

    /**
     * Sample value events go to no hook; a subclass must override the interface method itself to
     * receive them.
     */
    @Override
    public void idChanged(Sample sample) {
    }

    @Override
    public void phChanged(Sample sample) {
    }

    @Override
    public void concentrationChanged(Sample sample) {
    }

    @Override
    public void calciumChanged(Sample sample) {
    }

    @Override
    public void acquisitionChanged(Sample sample) {
    }

    @Override
    public void acquisitionTimeChanged(Sample sample) {
    }

    @Override
    public void peakAdded(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void peakRemoved(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void spinAdded(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void spinDetailChanged(Sample sample, SpectrumSlice cluster) {
    }

    /**
     * Cluster reset, cluster change and cluster link-set events reach no hook.
     */
    @Override
    public void clusterReset(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void clusterChanged(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void clusterLinksAdded(Sample sample, SpectrumSlice cluster) {
    }

    @Override
    public void clusterLinksRemoved(Sample sample, SpectrumSlice cluster) {
    }

    /**
     * Unlike linksCleared, this event is dropped.
     */
    @Override
    public void couplingsCleared(Sample sample, SpectrumSlice cluster) {
    }

    /**
     * Marker events are dropped.
     */
    @Override
    public void markerAdded(Sample sample, PeakSnapShot marker) {
    }

    @Override
    public void markerRemoved(Sample sample, PeakSnapShot marker) {
    }

    @Override
    public void markerUpdated(Sample sample, PeakSnapShot marker) {
    }
}
