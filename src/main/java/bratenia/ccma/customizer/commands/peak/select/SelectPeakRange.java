/*
 * Replaces the selection with the peaks between two ClusterIndex ends, leaving no cluster
 * selected. It walks each existing cluster from the lower end's cluster to the upper end's, and
 * keeps the peaks that compare between both ends.
 */
package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects the peaks from one to another (both included, in either order), in the order of their
 * clusters and places, replacing the selection.
 */
public final class SelectPeakRange extends SelectionTask
{
    private final ClusterIndex from;
    private final ClusterIndex to;

    public SelectPeakRange(final MainWindow window, final ClusterIndex from, final ClusterIndex to)
    {
        super(window);
        this.from = Preconditions.checkNotNull(from);
        this.to = Preconditions.checkNotNull(to);
    }

    @Override
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        // Orders the ends so that first does not come after last; when they compare equal, first
        // is from and last is to.
        final ClusterIndex first = from.compareTo(to) <= 0 ? from : to;
        final ClusterIndex last = first == from ? to : from;
        final Set<ClusterIndex> peaks = new TreeSet<>();
        for (int c = first.getCluster(); c <= last.getCluster(); c++)
        {
            if (!compound.containsCluster(c))
            {
                continue;
            }
            for (int p = 0, n = compound.getPeakCount(c); p < n; p++)
            {
                final ClusterIndex peak = new ClusterIndex(c, p);
                // Every peak of each visited cluster is tested against both ends, so the clusters
                // at either end can be kept only in part.
                if (peak.compareTo(first) >= 0 && peak.compareTo(last) <= 0)
                {
                    peaks.add(peak);
                }
            }
        }
        // Returns true even when no peak lies in the range, so the task is not cancelled and the
        // selection becomes empty.
        customizer.setSelection(null, peaks);
        return true;
    }
}
