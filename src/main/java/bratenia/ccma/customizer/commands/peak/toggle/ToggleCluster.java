/*
 * Toggles one cluster in the selection. When the cluster is selected, it and all of its peaks come
 * out; otherwise it goes in with all of its peaks. Every other selected cluster and peak is kept.
 */
package bratenia.ccma.customizer.commands.peak.toggle;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.commands.peak.select.SelectionTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.TreeSet;

/**
 * Adds a cluster with all its peaks to the selection, or takes it and its peaks out when it is
 * selected.
 */
public final class ToggleCluster extends SelectionTask
{
    private final int cluster;

    public ToggleCluster(final MainWindow window, final int cluster)
    {
        super(window);
        this.cluster = cluster;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        // A cluster the compound does not contain cancels the task and leaves the selection alone.
        if (!compound.containsCluster(cluster))
        {
            return false;
        }
        final Set<Integer> clusters = new TreeSet<>(customizer.getSelectedClusters());
        // The changes are made on new TreeSets built from the current selection, and the result
        // then replaces the selection as a whole.
        final Set<ClusterIndex> peaks = new TreeSet<>(customizer.getSelectedPeaks());
        final Set<ClusterIndex> own = ClusterApplier.peaksOf(compound, ImmutableSet.of(cluster));
        // Only the cluster's own membership decides the branch. If the cluster is not selected but
        // some of its peaks are, the whole cluster and all its peaks are added. On removal, all of
        // its peaks go, including those selected one by one.
        if (clusters.remove(cluster))
        {
            peaks.removeAll(own);
        }
        else
        {
            clusters.add(cluster);
            peaks.addAll(own);
        }
        customizer.setSelection(clusters, peaks);
        return true;
    }
}
