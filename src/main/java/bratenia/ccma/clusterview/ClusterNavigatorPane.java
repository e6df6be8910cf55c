/*
 * Lists one item per cluster of the current compound and highlights every cluster that has phase
 * data. Customizer changes (compound, spectrum, navigator visibility) and the overlay's peak and
 * cluster callbacks all call invalidate. onRefresh rebuilds the sorted item set when both a
 * compound and a spectrum axis exist. Item labels depend on the "platform.clusterids.show"
 * preference and on whether a cluster has phase data. A double click replaces the selection with
 * the clicked cluster and all of its peaks. Listeners attach in the constructor and are released
 * by dispose.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.data.compound.cluster.ClusterSet;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.spectrum.cluster.ClusterItemCell;
import bratenia.ccma.spectrum.cluster.ClusterPeak;
import bratenia.ccma.spectrum.cluster.ClusterSelectionPane;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * A navigator that lists the compound's clusters and highlights the pH-sensitive ones.
 */
final class ClusterNavigatorPane extends ClusterSelectionPane {

    /**
     * updateCell uses this color to highlight clusters with phase data, and passes null to leave
     * other clusters unhighlighted.
     */
    static final Color selectedColor = ClusterSelectionPane.SELECTED_COLOR;
    private final MainWindow owner;
    /**
     * Both listeners are kept in fields so that removeListeners can unregister the same instances
     * that were added.
     */
    private StateListener spectrumListener;
    private CompoundListener compoundListener;

    public ClusterNavigatorPane(MainWindow owner) {
        super(owner);
        this.owner = owner;
        attachListeners();
    }

    private void attachListeners() {
        // Clears any earlier registration before new listeners are built, so a repeated call
        // leaves only one pair registered. On the first call from the constructor, both fields are
        // still null.
        removeListeners();

        spectrumListener = (value) -> {
            invalidate();
        };
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        // A compound, spectrum or show-navigator change invalidates the pane so its items are
        // rebuilt.
        customizer.addListener(spectrumListener,
                ChangeType.COMPOUND,
                GraphProperty.SPECTRUM,
                ChangeType.SHOW_NAVIGATOR_CS);

        // Only cluster, compound, peak and peak-link changes are overridden here. Every other
        // callback keeps the adapter's behavior.
        compoundListener = new PeakDataAdapter() {
            @Override
            public void clusterChanged(int row, boolean shape) {
                invalidate();
            }

            @Override
            public void compoundChanged() {
                invalidate();
            }

            @Override
            public void peakChanged(int row, int offset) {
                invalidate();
            }

            @Override
            public void peakLinkChanged(int row, int peak, boolean linked){
                invalidate();
            }
        };
        customizer.getOverlay().addListener(false, compoundListener);
    }

    private void removeListeners() {
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        customizer.removeListener(spectrumListener);
        customizer.getOverlay().removeListener(compoundListener);
    }

    @Override
    public void dispose() {
        // Listeners are removed before the base class disposes, so no callback reaches a disposed
        // pane.
        removeListeners();
        super.dispose();
    }

    @Override
    protected void updateConditions() {
        super.updateConditions();
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        // Each check names a blocking reason when its condition holds. Here the pane is blocked
        // when the navigator is turned off or no compound is loaded.
        check(!customizer.isShowNavigator(), "cluster-navigator-turned-off");
        check(customizer.getCompound() == null, "no-compound-loaded");
    }

    /**
     * A null peak gives the root label, which is the compound name or null. For a cluster, the
     * phase-data test picks the message family and the preference picks the form. With IDs shown,
     * cluster 3 with phase data gets the singular pH-sensitive text formatted with 3. With IDs
     * hidden, it gets the plural text formatted with itemCount.
     */
    @Override
    protected String getItemLabel(ClusterPeak clusterPeak, String itemCount) {
        //If item is null, it means we are asking for the global (root) label.
        String peakLabel;
        if (clusterPeak == null) {
            final Compound compound = owner.getCustomizer().getCompound();
            peakLabel = compound == null ? null : compound.getName();
        } else {
            final boolean showClusterIDs = Preferences.getBoolean(
                "platform.clusterids.show");
            // The item id is taken to be an Integer cluster index, and the cast fails for any
            // other type.
            final int clusterID = (Integer) clusterPeak.getId();
            if (isPhSensitive(clusterPeak)) {
                if (showClusterIDs) {
                    peakLabel = Messages.printf(Messages.singular(Messages.clusterNavPhSensitiveText$),
                            clusterID);
                } else {
                    peakLabel = Messages.printf(Messages.plural(Messages.clusterNavPhSensitiveText$),
                            itemCount);
                }
            } else {
                if (showClusterIDs) {
                    peakLabel = Messages.printf(Messages.singular(Messages.clusterNavNotPhSensitiveText$),
                            clusterID);
                } else {
                    peakLabel = Messages.printf(Messages.plural(Messages.clusterNavNotPhSensitiveText$),
                            itemCount);
                }
            }
        }
        return peakLabel;
    }

    /**
     * Makes one CompoundClusterItem per cluster index, from 0 to getClusterCount() - 1. The
     * TreeSet orders them by their natural ordering and keeps only one of any items that compare
     * equal. A null compound gives an empty set.
     */
    private SortedSet<ClusterPeak> buildClusterItems(Compound compound) {
        final SortedSet<ClusterPeak> items = Sets.newTreeSet();
        if (compound != null) {
            final ClusterSet clusterSet = compound.getClusterSet();
            final int clusterCount = compound.getClusterCount();
            for (int n = 0; n < clusterCount; n++) {
                final Cluster cluster = 
                    new Cluster(clusterSet, n);
                final CompoundClusterItem item = 
                    new CompoundClusterItem(owner, cluster);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void onRefresh() {
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        final Compound compound = customizer.getCompound();
        final SpectralAxis axis = customizer.getSpectrumAxis();
        SortedSet<ClusterPeak> items = null;
        // Without both a compound and an axis, updateItems receives null instead of a set.
        if (compound != null && axis != null) {
            items = buildClusterItems(compound);
        }
        updateItems(items);
        // The item set is replaced before the base refresh runs, so the refresh sees the new
        // items.
        super.onRefresh();
    }

    @Override
    protected void updateCell(ClusterItemCell cell, ClusterPeak clusterPeak) {
        // Setting the color on every update, null included, keeps a reused cell from keeping an
        // earlier cluster's highlight.
        super.updateCell(cell, clusterPeak);
        // Highlight all of the pH-sensitive clusters.
        cell.setHighlightColor(isPhSensitive(clusterPeak) ? selectedColor : null);
    }

    @Override
    protected void onItemClicked(ClusterPeak clusterPeak, MouseEvent event) {
        final int clickCount = event.getClickCount();
        // Single clicks and triple clicks fall through without changing the selection.
        if (clickCount == 2) {
            final OverlayLinesCustomizer customizer = owner.getCustomizer();
            final Compound compound = customizer.getCompound();
            assert compound != null;
            Integer index = (Integer) clusterPeak.getId();
            final Set<Integer> selectedClusters = Sets.newHashSet();
            selectedClusters.add(index);
            customizer.setSelectedClusters(selectedClusters);
            // Also select all of the cluster's peaks.
            final int clusterIndex = index.intValue();
            // The compound is cast to ClusteredCompound to count the cluster's peaks.
            final int numPeaks = ((ClusteredCompound)compound).getPeakCount(clusterIndex);
            final Set<ClusterIndex> selectedPeaks = Sets.newHashSet();
            // For cluster 2 with 3 peaks, the selection becomes ClusterIndex(2,0), (2,1) and
            // (2,2), replacing any earlier peak selection.
            for(int peak=0; peak < numPeaks; peak++){
                selectedPeaks.add(new ClusterIndex(index,peak));
            }
            customizer.setSelectedPeaks(selectedPeaks);
        }
    }

    /**
     * The item id is passed as the cluster index to PhaseUtils.hasPhaseData. The assert only runs
     * when assertions are enabled.
     */
    private boolean isPhSensitive(ClusterPeak item) {
        final Compound compound = owner.getCustomizer().getCompound();
        assert compound != null;
        return PhaseUtils.hasPhaseData(compound,
                ((Integer)item.getId()).intValue());
    }
}
