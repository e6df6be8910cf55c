/*
 * Turns the region marked on the graph into a selection. Peaks whose ppm position lies inside the
 * region are selected, and a cluster is selected too when all of its peaks lie inside. The region
 * is cleared before the new selection is set. With no region, or an empty one, select returns
 * false and SelectionTask cancels the task.
 */
package bratenia.ccma.customizer.commands.graph.region;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.SelectionTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.Range;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects the peaks whose centers lie in the selected region of the graph, and the clusters that
 * lie in it with all their peaks; the region is then cleared.
 */
public final class SelectRegionCommand extends SelectionTask
{
    public SelectRegionCommand(final MainWindow window)
    {
        super(window);
    }

    @Override
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        final Range region = customizer.getRegionInUnits(Unit.PPM);
        if (region == null || region.isEmpty())
        {
            return false;
        }
        // The region's ends may come in either order, so they are sorted; both bounds are
        // inclusive.
        final double low = Math.min(region.getStart(), region.getEnd());
        final double high = Math.max(region.getStart(), region.getEnd());
        final Set<Integer> clusters = new TreeSet<>();
        final Set<ClusterIndex> peaks = new TreeSet<>();
        for (int c = 0, n = compound.getClusterCount(); c < n; c++)
        {
            int inside = 0;
            for (int p = 0, m = compound.getPeakCount(c); p < m; p++)
            {
                final double center = compound.getPpm(c, p);
                if (center >= low && center <= high)
                {
                    peaks.add(new ClusterIndex(c, p));
                    inside++;
                }
            }
            // A cluster counts only when every one of its peaks is inside, and the inside > 0 test
            // keeps clusters with no peaks out: 3 of 4 peaks inside selects those 3 peaks but not
            // their cluster.
            if (inside > 0 && inside == compound.getPeakCount(c))
            {
                clusters.add(c);
            }
        }
        customizer.setRegionInUnits(null, null);
        customizer.setSelection(clusters, peaks);
        return true;
    }
}
