/*
 * Each event is sent to every hook that names it, then passed on to the wider levels. Peak events
 * end in fireClusterModified, and every fire method ends in fireCompoundChanged, so one peak edit
 * also reaches the cluster and whole-compound hooks. The class keeps no fields and its fire
 * methods are final, so a subclass changes behaviour only through the hooks. The CompoundListener
 * methods at the end are never called by any fire method and stay empty.
 */
package bratenia.ccma.core.data.compound.event;

import bratenia.ccma.core.model.compound.event.CompoundListener;

/**
 * A listener of a compound's clusters and peaks, with empty bodies so that a subclass overrides only
 * what it needs. The views name the same events differently; the {@code fire...} methods, which the
 * overlay renderer calls, deliver each event under all of its names.
 */
public abstract class PeakDataAdapter implements CompoundListener
{
    // ---- delivery (called by the renderer) -----------------------------------------------------

    /** The compound was replaced or reloaded. */
    public final void fireCompoundReplaced()
    {
        // The reset and reload hooks run before the change hooks, so a listener sees the reset
        // first.
        onCompoundReset();
        dataReloaded();
        fireCompoundChanged();
    }

    public final void fireClusterAdded(final int cluster, final int clusterCount)
    {
        clusterAdded(cluster);
        // Cluster adds and removes share one helper, which gets added true here and false on
        // removal.
        fireClusterCount(cluster, clusterCount, true);
    }

    public final void fireClusterRemoved(final int cluster, final int clusterCount)
    {
        // largerSet is always false on this path.
        clusterRemoved(cluster, false);
        fireClusterCount(cluster, clusterCount, false);
    }

    public final void fireClusterModified(final int cluster)
    {
        clusterModified(cluster);
        // Only the cluster's contents changed, so countChanged and forPeak are false, and
        // peakLinkChanged gets -1 in place of a peak index.
        clusterChanged(cluster, false);
        onClusterChanged(cluster, false);
        peakLinkChanged(cluster, -1, false);
        fireCompoundChanged();
    }

    public final void firePeakAdded(final int cluster, final int peak)
    {
        peakAdded(cluster, peak);
        // The range hooks drop the cluster: adding peak 3 of any cluster calls peaksAdded(3, 1).
        peaksAdded(peak, 1);
        firePeakCount(cluster, peak, true);
    }

    public final void firePeakRemoved(final int cluster, final int peak)
    {
        peakRemoved(cluster, peak);
        peaksRemoved(peak, 1);
        firePeakCount(cluster, peak, false);
    }

    public final void firePeakModified(final int cluster, final int peak)
    {
        // Both peakChanged overloads run, the second with its undo flag false.
        peakChanged(cluster, peak);
        peakChanged(cluster, peak, false);
        peakMoved(cluster, peak);
        peakShifted(cluster, peak);
        // Start and end are both the peak, so peak 5 gives peaksMoved(5, 5).
        peaksMoved(peak, peak);
        peakUpdated(cluster, peak, false);
        onPeaksChanged(peak, peak, false);
        // This passes the event on to the cluster level, so a modified peak also fires the cluster
        // hooks and, through them, the compound hooks.
        fireClusterModified(cluster);
    }

    /** @param added true for an added cluster (the count includes it), false for a removed one */
    private void fireClusterCount(final int cluster, final int clusterCount, final boolean added)
    {
        // countChanged is true here, unlike in fireClusterModified, because the number of clusters
        // changed.
        clusterChanged(cluster, true);
        clusterCountChanged(cluster, added);
        onClusterChanged(cluster, false);
        // The caller's cluster count is passed on unchanged, with automatic false.
        clustersChanged(clusterCount, false);
        clustersChanged();
        fireCompoundChanged();
    }

    private void firePeakCount(final int cluster, final int peak, final boolean added)
    {
        // The added flag becomes peakCountChanged's before argument, and onPeaksChanged gets
        // countChanged true.
        peakCountChanged(cluster, peak, added);
        peakUpdated(cluster, peak, false);
        onPeaksChanged(peak, peak, true);
        // The cluster is then reported modified, so adding or removing a peak also reaches
        // peakLinkChanged and the compound hooks.
        fireClusterModified(cluster);
    }

    private void fireCompoundChanged()
    {
        // Every fire method ends here, so these three hooks run once, last, for each event, after
        // the narrower hooks.
        compoundChanged();
        onCompoundChanged();
        peaksChanged();
    }

    // ---- whole compound ------------------------------------------------------------------------

    public void compoundChanged() {}
    public void onCompoundChanged() {}
    public void onCompoundReset() {}
    public void dataReloaded() {}
    public void peaksChanged() {}

    // ---- clusters ------------------------------------------------------------------------------

    public void clustersChanged() {}
    public void clustersChanged(int clusterCount, boolean automatic) {}
    public void clusterAdded(int cluster) {}
    public void clusterRemoved(int cluster, boolean largerSet) {}
    public void clusterModified(int cluster) {}
    public void clusterChanged(int cluster, boolean countChanged) {}
    public void clusterCountChanged(int cluster, boolean before) {}
    public void onClusterChanged(int cluster, boolean forPeak) {}

    // ---- peaks ---------------------------------------------------------------------------------

    public void peakAdded(int cluster, int peak) {}
    public void peakRemoved(int cluster, int peak) {}
    public void peakChanged(int cluster, int peak) {}
    public void peakChanged(int cluster, int peak, boolean undo) {}
    public void peakMoved(int cluster, int peak) {}
    public void peakShifted(int cluster, int peak) {}
    public void peakUpdated(int cluster, int peak, boolean fromUndo) {}
    public void peakLinkChanged(int cluster, int peak, boolean linked) {}
    public void peakCountChanged(int cluster, int peak, boolean before) {}
    public void peaksAdded(int index, int count) {}
    public void peaksRemoved(int index, int count) {}
    public void peaksMoved(int start, int end) {}
    public void onPeaksChanged(int firstPeak, int lastPeak, boolean countChanged) {}

    // ---- CompoundListener ----------------------------------------------------------------------

    @Override public void uuidChanged() {}
    @Override public void creationTimeChanged() {}
    @Override public void typeChanged() {}
    @Override public void sequenceNumberChanged() {}
    @Override public void nameChanged() {}
    @Override public void notesChanged() {}
    @Override public void molecularWeightChanged() {}
    @Override public void formulaChanged() {}
    @Override public void representationChanged() {}
    @Override public void labelChanged() {}
    @Override public void precisionChanged() {}
    @Override public void peakDataChanged() {}
}
