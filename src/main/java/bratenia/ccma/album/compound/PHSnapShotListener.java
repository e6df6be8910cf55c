/*
 * Declares the callbacks through which a pH snapshot or template reports its changes; each
 * callback carries the Sample the change belongs to. The events cover the sample's own values (id,
 * pH, concentrations, acquisition), clusters with their peaks and spins, couplings and the links
 * between them, and markers. An implementor must supply every method; ProfileListenerAdapter gives
 * empty bodies and routes some of the events to hooks.
 */
package bratenia.ccma.album.compound;

import java.util.EventListener;

/**
 * Notified of changes to a pH snapshot or template of a compound profile: its own values, its
 * clusters, their couplings and links, and its markers.
 */
public interface PHSnapShotListener extends EventListener {
    void idChanged(Sample sample);

    void phChanged(Sample sample);

    void concentrationChanged(Sample sample);

    void calciumChanged(Sample sample);

    void acquisitionChanged(Sample sample);

    void acquisitionTimeChanged(Sample sample);

    /**
     * Peak and spin events name the cluster they concern, not the peak or spin itself.
     */
    void peakAdded(Sample sample, SpectrumSlice cluster);

    void peakRemoved(Sample sample, SpectrumSlice cluster);

    void peaksCleared(Sample sample);

    void spinAdded(Sample sample, SpectrumSlice cluster);

    void spinDetailChanged(Sample sample, SpectrumSlice cluster);

    void clusterAdded(Sample sample, SpectrumSlice cluster);

    void clusterRemoved(Sample sample, SpectrumSlice cluster);

    void clusterReplaced(Sample sample, SpectrumSlice cluster);

    void clusterReset(Sample sample, SpectrumSlice cluster);

    void clusterChanged(Sample sample, SpectrumSlice cluster);

    void clusterLinksAdded(Sample sample, SpectrumSlice cluster);

    void clusterLinksRemoved(Sample sample, SpectrumSlice cluster);

    void couplingsCleared(Sample sample, SpectrumSlice cluster);

    void couplingUpdated(Sample sample, Coupling coupling);

    /**
     * linked/unlinked and linkAdded/linkRemoved carry the same pair of couplings, and
     * ProfileListenerAdapter sends each pair to one shared hook.
     */
    void linked(Sample sample, Coupling lhs, Coupling rhs);

    void unlinked(Sample sample, Coupling lhs, Coupling rhs);

    void linkAdded(Sample sample, Coupling lhs, Coupling rhs);

    void linkRemoved(Sample sample, Coupling lhs, Coupling rhs);

    /**
     * Reports one coupling together with its cluster; ProfileListenerAdapter passes the added flag
     * on unchanged.
     */
    void linkUpdated(Sample sample, SpectrumSlice cluster, Coupling coupling, boolean added);

    void linksCleared(Sample sample);

    /**
     * Markers arrive as PeakSnapShot objects, not as clusters.
     */
    void markerAdded(Sample sample, PeakSnapShot marker);

    void markerRemoved(Sample sample, PeakSnapShot marker);

    void markerUpdated(Sample sample, PeakSnapShot marker);
}
