/*
 * Replaces the selection with every existing cluster between two indices, both ends included,
 * along with all of their peaks.
 */
package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects the clusters from one to another (both included, in either order) with all their peaks,
 * replacing the selection.
 */
public final class SelectClusterRange extends SelectionTask
{
    private final int from;
    private final int to;

    public SelectClusterRange(final MainWindow window, final int from, final int to)
    {
        super(window);
        this.from = from;
        this.to = to;
    }

    @Override
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        final Set<Integer> clusters = new TreeSet<>();
        // The bounds are sorted, so from 4 to 2 visits clusters 2, 3 and 4; indices the compound
        // lacks are skipped.
        for (int c = Math.min(from, to); c <= Math.max(from, to); c++)
        {
            if (compound.containsCluster(c))
            {
                clusters.add(c);
            }
        }
        // When no cluster of the range exists, the task returns false and is cancelled, leaving
        // the selection as it was.
        if (clusters.isEmpty())
        {
            return false;
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
        return true;
    }
}
