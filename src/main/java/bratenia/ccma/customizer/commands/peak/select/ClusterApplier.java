/*
 * Replaces the selection with a single cluster and all of its peaks. Also provides peaksOf, which
 * SelectClusterRange, ToggleCluster and SelectWholeCluster use to expand clusters into their
 * peaks.
 */
package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects one cluster with all of its peaks, replacing the selection.
 */
public class ClusterApplier extends SelectionTask
{
    private final int cluster;

    public ClusterApplier(final MainWindow window, final int cluster)
    {
        super(window);
        this.cluster = cluster;
    }

    @Override
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        // A cluster the compound does not contain selects nothing, and the false result cancels
        // the task.
        if (!compound.containsCluster(cluster))
        {
            return false;
        }
        customizer.setSelection(ImmutableSet.of(cluster), peaksOf(compound, ImmutableSet.of(cluster)));
        return true;
    }

    /** @return all peaks of the clusters, in order */
    public static Set<ClusterIndex> peaksOf(final Compound compound, final Set<Integer> clusters)
    {
        final Set<ClusterIndex> peaks = new TreeSet<>();
        // Clusters the compound lacks are skipped. The TreeSet orders the peaks by ClusterIndex
        // and drops duplicates. An empty set of clusters gives an empty set of peaks.
        for (int c : clusters)
        {
            if (compound.containsCluster(c))
            {
                for (int p = 0, n = compound.getPeakCount(c); p < n; p++)
                {
                    peaks.add(new ClusterIndex(c, p));
                }
            }
        }
        return peaks;
    }
}
