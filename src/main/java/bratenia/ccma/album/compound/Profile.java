/*
 * Holds a coupling profile made of a version, an info block, a frequency axis, a template snapshot
 * and a sorted set of pH snapshots. The constructor builds defaults and registers an inner
 * SyncListener on the template. When the template reports a cluster or coupling edit, the listener
 * replays it onto every snapshot in the set, matching clusters by cluster ID and couplings by
 * index. parse builds a profile from a list holding a version, an info block, a template list and
 * then one list per pH. setTemplate empties the set before the listener moves to the new template,
 * and setFrequency regenerates the template and then each snapshot.
 */
package bratenia.ccma.album.compound;

import com.google.common.collect.Sets;

import bratenia.ccma.album.legacy.CouplingProfile;
import bratenia.ccma.album.legacy.ProfileVersion;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import static bratenia.utils.log.Log.log;

/**
 * Internal representation of the content of P-files.
 */
public final class Profile implements Iterable<PHSnapShot> {

    /**
     * Return the default MHz-value used when processing 1-D NMR data.
     */
    public static SpectralAxis defaultFrequency() {
        // Each new Profile starts with this axis, built from 800.0.
        return SpectralAxis.createDefault(800.0);
    }


    /**
     * Construct a default profile.
     */
    public Profile() {
        frequency = defaultFrequency();
        version = new ProfileVersion();
        info = new CouplingProfile();
        template = new TemplatePHSnapShot( this );
        // The listener is an inner instance bound to this profile, so its handlers walk this
        // profile's own snapshot set.
        listener = this.new SyncListener();
        // Must run after both template and listener are assigned, because attachListener registers
        // the listener on whatever template is current.
        attachListener();
    }

    /**
     * Attach the synchronization listener to the template.
     */
    private void attachListener() {
        // The template can be null after setTemplate(null); attaching and detaching then do
        // nothing.
        if (template != null) {
            template.addListener( listener );
        }
    }

    /**
     * Detach the synchronization listener from the template.
     */
    private void detachListener() {
        if (template != null) {
            template.removeListener( listener );
        }
    }

    /**
     * Set this profile's data format version. Note the version object will be copied.
     *
     * @param version Data format version
     */
    public void setVersion( ProfileVersion version ) {
        if (version == null) {
            throw new IllegalArgumentException( "received null parameter" );
        }
        this.version = new ProfileVersion( version );
    }

    /**
     * Set this profiles default base frequency for p.p.m-hz conversions.
     *
     * @param frequency Value of 1-D frequency
     */
    public void setFrequency( SpectralAxis frequency ) {
        if (frequency == null) {
            throw new IllegalArgumentException( "received null argument" );
        }

        // The comparison is by reference: passing the same axis object does nothing, while an
        // equal but distinct object still triggers regeneration.
        if (this.frequency != frequency) {
            this.frequency = frequency;
            // The template is regenerated first, then each snapshot in the set's order.
            getTemplate().regenerate();

            // Forward frequency change to every pH snap shot.
            for (Sample sample : this) {
                sample.regenerate();
            }
        }
    }

    /**
     * Get the frequency used to interpret coupling values in PPM.
     *
     * @return Base frequency in MHz
     */
    public SpectralAxis getFrequency() {
        return frequency;
    }

    /**
     * Set the info data block. Note the info object will be copied.
     *
     * @param info Info data block
     */
    public void setInfo( CouplingProfile info ) {
        if (info == null) {
            throw new IllegalArgumentException( "received null argument" );
        }
        this.info = new CouplingProfile( info );
    }

    /**
     * @return a copy of the info data block
     */
    public CouplingProfile getInfo() {
        return new CouplingProfile( info );
    }

    /**
     * Unlike getInfo, getCcid, getName and getSpecFrequency read the stored block directly rather
     * than copying it.
     */
    public long getCcid() {
        return info.getCCID();
    }

    public String getName() {
        return info.getName();
    }

    public double getSpecFrequency() {
        return info.getSpecFrequency();
    }

    public TemplatePHSnapShot getTemplate() {
        return template;
    }

    /**
     * Replace the template, removing all pH snapshots.
     *
     * @param template New template
     */
    public void setTemplate( TemplatePHSnapShot template ) {
        // Detaching first means edits to the outgoing template are no longer replayed onto
        // snapshots.
        detachListener();
        // The snapshots are copied into a list before removal, because removing from the TreeSet
        // while iterating it directly would throw ConcurrentModificationException.
        for (PHSnapShot element : new ArrayList<PHSnapShot>( elements )) {
            // The cast relies on each held PHSnapShot also being a Sample, which the loop in
            // setFrequency also assumes.
            removeSample( (Sample) element );
        }
        // A null template is accepted; attachListener then skips registration.
        this.template = template;
        attachListener();
    }

    @Override
    public String toString() {
        // Snapshot text is appended in the set's sort order after the info text.
        String txt = info.toString();
        for (PHSnapShot p : this) {
            txt += p.toString();
        }
        return txt;
    }


    /**
     * @return a new pH slice based on this profile's template
     */
    public PHSnapShot createPhSlice() {
        // The new slice is tied to this profile and template but is not stored; addPhSlice must be
        // called to put it in the set.
        return new PHSnapShot( this, template );
    }

    /**
     * @param phSlice
     * @return
     * @should add the specified pH slice.
     * @should return true if added.
     * @should return false if already existing.
     */
    public boolean addPhSlice( PHSnapShot phSlice ) {
        if (phSlice == null) {
            throw new IllegalArgumentException( "received null argument" );
        }
        // The set is a TreeSet with natural ordering, so a slice that compares equal to one
        // already held is rejected and false is returned.
        return elements.add( phSlice );
    }

    /**
     * @param sample
     * @return
     * @should remove the specified pH slice.
     * @should return true if removed.
     * @should return false if not found.
     */
    public boolean removeSample( Sample sample ) {
        if (sample == null) {
            throw new IllegalArgumentException( "received null argument" );
        }
        // Removal also matches by comparison rather than by reference.
        return elements.remove( sample );
    }

    // --- Container contract ---

    @Override
    public Iterator<PHSnapShot> iterator() {
        // This is the TreeSet's own fail-fast iterator. Adding or removing snapshots while the
        // listener or setFrequency loops over it throws ConcurrentModificationException.
        return elements.iterator();
    }

    /**
     * Unmodifiable view of the pH snapshots.
     */
    public SortedSet<PHSnapShot> getElements() {
        // The view is read-only but live, so it reflects later adds and removals.
        return Collections.unmodifiableSortedSet( elements );
    }

    /**
     * @param listAlbum List holding version, info, template and pH lists
     * @return the parsed profile, or null if the list is malformed
     */
    public static final Profile parse( List<?> listAlbum ) {
        if (listAlbum == null) {
            throw new IllegalArgumentException();
        }

        // With fewer than three items there is no template slot; for example, [version, info]
        // yields null rather than an exception.
        if (listAlbum.size() < 3) {
            return null;
        }
        // The profile starts with a default template and an attached listener, which later steps
        // replace or keep.
        final Profile album = new Profile();
        Object item = listAlbum.get( 0 );
        if (item instanceof ProfileVersion) {
            album.setVersion( (ProfileVersion) item );
        }
        else {
            log( "Bad version" );
            return null;
        }
        item = listAlbum.get( 1 );
        if (item instanceof CouplingProfile) {
            album.setInfo( (CouplingProfile) item );
        }
        else {
            log( "Bad profile" );
            return null;
        }
        // If item 2 is not a List, the failure is only logged and the profile keeps its default
        // template instead of returning null.
        item = listAlbum.get( 2 );
        if (item instanceof List<?>) {
            final TemplatePHSnapShot temp = TemplatePHSnapShot.fromList( (List<?>) item );
            if (temp == null) {
                log( "Bad template list" );
                return null;
            }
            // The parsed template is re-wrapped with album as owner. setTemplate clears an empty
            // set here and attaches the listener to the new template.
            album.setTemplate( new TemplatePHSnapShot( album, temp ) );
        }
        else {
            log( "Bad template" );
        }

        final int size = listAlbum.size();
        // Every item from index 3 on must be a pH list. For example, a five-item list yields two
        // snapshots, and any bad item discards the whole profile.
        for (int i = 3; i < size; i++ ) {
            item = listAlbum.get( i );
            if (item instanceof List<?>) {
                final List<?> phList = (List<?>) item;
                final PHSnapShot phSlice = PHSnapShot.create( phList, album );
                if (phSlice != null) {
                    // The return value is ignored, so a slice that compares equal to an earlier
                    // one is silently dropped.
                    album.addPhSlice( phSlice );
                }
                else {
                    log( "Bad pH list" );
                    return null;
                }
            }
            else {
                log( "Bad list album list item" );
                return null;
            }
        }

        return album;
    }

    /**
     * Default 1D base frequency.
     */
    private SpectralAxis frequency;

    /**
     * Coupling profile data format version.
     */
    private ProfileVersion version;

    /**
     * Info data block.
     */
    private CouplingProfile info;

    /**
     * pH snapshots held by this profile
     */
    private final SortedSet<PHSnapShot> elements = Sets.newTreeSet();

    /**
     * Element containing cluster template data.
     */
    private TemplatePHSnapShot template;

    /**
     * Listener synchronizing original template with all existing clones when the template changes
     */
    private final PHSnapShotListener listener;

    /**
     * Synchronization of original template with all existing clones
     */
    private class SyncListener extends ProfileListenerAdapter {

        /**
         * For every snapshot, a SpinCluster copy of the template cluster owned by that snapshot is
         * added. An existing cluster with the same ID is removed first so the copy replaces it,
         * and a failed add is logged without stopping the loop.
         */
        @Override
        public void addCluster( Sample sample, SpectrumSlice cluster ) {
            if (sample == null || cluster == null) {
                throw new IllegalArgumentException();
            }

            for (PHSnapShot phSlice : Profile.this) {
                final SpinCluster templateCluster = new SpinCluster( phSlice, cluster );
                SpectrumSlice c = phSlice.findPeak( cluster.getClusterID() );
                if (c != null) {
                    log( "This cluster should not already exist in pH " + phSlice.getPH() );
                    phSlice.removePeak( c );
                }
                if (!phSlice.addPeak( templateCluster )) {
                    log( "Failed to add cluster to pH " + phSlice.getPH() );
                }
            }
        }

        /**
         * ID changes are only logged, not replayed onto snapshots.
         */
        @Override
        public void onClusterIdChanged( Sample sample, SpectrumSlice cluster ) {
            log( "WARNING! Cluster ID changed. Should not happen here!" );
        }

        /**
         * The template couplings supply only cluster IDs and coupling indexes. Each snapshot's own
         * clusters and couplings are looked up by these, and a snapshot missing any of them is
         * skipped with a log entry.
         */
        @Override
        public void onCouplingLinked( Sample sample, Coupling lhs, Coupling rhs ) {
            if (sample == null || lhs == null || rhs == null) {
                throw new IllegalArgumentException();
            }

            final int lhsClusterId = lhs.getCluster().getClusterID();
            final int rhsClusterId = rhs.getCluster().getClusterID();
            final int lhsJClusterId = lhs.getIndex();
            final int rhsJClusterId = rhs.getIndex();

            for (PHSnapShot phSlice : Profile.this) {
                final SpectrumSlice lhsTemplateCluster = phSlice.findPeak( lhsClusterId );
                final SpectrumSlice rhsTemplateCluster = phSlice.findPeak( rhsClusterId );
                if (lhsTemplateCluster == null) {
                    log( "Cluster " + lhsClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                if (rhsTemplateCluster == null) {
                    log( "Cluster " + rhsClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                final Coupling lhsJdata = lhsTemplateCluster.getEntry( lhsJClusterId );
                final Coupling rhsJdata = rhsTemplateCluster.getEntry( rhsJClusterId );

                if (lhsJdata == null) {
                    log( "C" + lhsClusterId + "J" + lhsJClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                if (rhsJdata == null) {
                    log( "C" + rhsClusterId + "J" + rhsJClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }

                // The lhs entry is re-added at the same index with its own value and scaled value
                // in Hz. The snapshot's own rhs coupling is passed as the link target, so the link
                // stays inside the snapshot.
                lhsTemplateCluster.addEntry( lhsJClusterId, lhsJdata.getValue(), lhsJdata.getScaledValue(), Unit.HZ, rhsJdata );

            }
        }

        @Override
        public void onCouplingUnlinked( Sample sample, Coupling lhs, Coupling rhs ) {
            if (sample == null || lhs == null || rhs == null) {
                throw new IllegalArgumentException();
            }

            final int lhsClusterId = lhs.getCluster().getClusterID();
            final int rhsClusterId = rhs.getCluster().getClusterID();
            final int lhsJClusterId = lhs.getIndex();
            final int rhsJClusterId = rhs.getIndex();

            for (PHSnapShot phSlice : Profile.this) {
                final SpectrumSlice lhsTemplateCluster = phSlice.findPeak( lhsClusterId );
                final SpectrumSlice rhsTemplateCluster = phSlice.findPeak( rhsClusterId );
                if (lhsTemplateCluster == null) {
                    log( "Cluster " + lhsClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                if (rhsTemplateCluster == null) {
                    log( "Cluster " + rhsClusterId + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                final Coupling lhsJdata = lhsTemplateCluster.getEntry( lhsJClusterId );
                final Coupling rhsJdata = rhsTemplateCluster.getEntry( rhsJClusterId );
                if (lhsJdata == null || rhsJdata == null) {
                    log( "C" + lhsClusterId + "J" + lhsJClusterId + " or C" + rhsClusterId + "J" + rhsJClusterId
                            + " does not exist at pH " + phSlice.getPH() );
                    continue;
                }
                // The unlink proceeds only if the snapshot's lhs coupling currently maps to
                // exactly its own rhs object, compared by reference.
                final Coupling entry = phSlice.getCoupling( lhsJdata );

                if (entry != rhsJdata) {
                    log( "WARNING! There is no link to C" + lhsClusterId + "J" + lhsJClusterId + " at pH "
                            + phSlice.getPH() );
                    continue;
                }

                // Unlike the link handler, the value comes from the template's lhs coupling while
                // the scaled value stays the snapshot's own. The null last argument leaves the
                // entry without a link.
                lhsTemplateCluster.addEntry( lhsJClusterId, lhs.getValue(), lhsJdata.getScaledValue(), Unit.HZ, null );

            }
        }

        /**
         * The matching cluster is removed from each snapshot; a missing cluster or a failed
         * removal is logged and the loop continues.
         */
        @Override
        public void onClusterRemoved( Sample sample, SpectrumSlice cluster ) {
            if (sample == null || cluster == null) {
                throw new IllegalArgumentException();
            }

            for (PHSnapShot phSlice : Profile.this) {
                final SpectrumSlice c = phSlice.findPeak( cluster.getClusterID() );
                if (c == null) {
                    log( "This cluster should already exist in pH " + phSlice.getPH() );
                }
                else if (!phSlice.removePeak( c )) {
                    log( "Failed to remove cluster from pH " + phSlice.getPH() );
                }
            }
        }

        /**
         * Clearing all clusters of the template is only logged and not replayed.
         */
        @Override
        public void onClustersCleared( Sample sample ) {
            log( "WARNING! Clusters should not be cleared in template" );
        }

        @Override
        public void onCouplingChanged( Sample sample, Coupling coupling ) {
            if (sample == null || coupling == null) {
                throw new IllegalArgumentException();
            }

            final SpectrumSlice parent = coupling.getCluster();
            for (PHSnapShot phSlice : Profile.this) {
                // The cast assumes snapshot clusters are SpinCluster instances; any other
                // SpectrumSlice would throw ClassCastException.
                final SpinCluster cluster = (SpinCluster) phSlice.findPeak( parent.getClusterID() );

                if (cluster != null) {
                    // The template coupling's link partner is looked up in its cluster's lookup
                    // map; null means the coupling is unlinked.
                    Coupling j = (Coupling) coupling.getCluster().getLookup().get( coupling );
                    if (j != null) {
                        // Resolve the linked coupling within this pH slice.
                        final SpectrumSlice linkedCluster = phSlice.findPeak( j.getCluster().getClusterID() );
                        // If the linked cluster is missing from this snapshot, the level is
                        // inserted without a link.
                        j = linkedCluster == null ? null : linkedCluster.getEntry( j.getIndex() );
                    }
                    // Value and scaled value come from the template coupling, replacing the
                    // snapshot's values at that index.
                    cluster.insertLevel( coupling.getIndex(), coupling.getValue(), coupling.getScaledValue(), Unit.HZ, j );
                }
                else {
                    log( "Cluster " + parent.getClusterID() + " does not exist in pH " + phSlice.getPH() );
                }
            }
        }

        @Override
        public void onLinkUpdated( Sample sample, SpectrumSlice source, Coupling j, boolean added ) {
            if (sample == null || source == null || j == null) {
                throw new IllegalArgumentException();
            }

            // Only added links are replayed; a removal notification with added false is ignored
            // here.
            if (added) {
                final int jClusterId = j.getIndex();
                for (PHSnapShot phSlice : Profile.this) {
                    final SpinCluster cluster = (SpinCluster) phSlice.findPeak( source.getClusterID() );

                    if (cluster != null) {
                        final Coupling jScaledFrom = cluster.getEntry( jClusterId );
                        if (jScaledFrom != null) {
                            // The snapshot keeps its own scaled value, while the unscaled value
                            // comes from the template coupling.
                            final double scaledTo = jScaledFrom.getScaledValue();
                            // The link target is whatever the snapshot's link map currently pairs
                            // with its own coupling, which may be null.
                            Coupling jToLink = phSlice.getCoupling( jScaledFrom );

                            cluster.addEntry( jClusterId, j.getValue(), scaledTo, Unit.HZ, jToLink );
                        }
                        else {
                            log( "No C" + source.getClusterID() + "J" + jClusterId + " in pH " + phSlice.getPH() );
                        }
                    }
                    else {
                        log( "Cluster " + source.getClusterID() + " does not exist in pH " + phSlice.getPH() );
                    }
                }
            }
        }

        /**
         * Clearing all links in the template is only logged and not replayed.
         */
        @Override
        public void onLinksCleared( Sample sample ) {
            log( "WARNING! J-coupling links cleared in template" );
        }
    }
}
