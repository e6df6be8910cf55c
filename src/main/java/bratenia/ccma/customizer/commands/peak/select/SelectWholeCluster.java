package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Widens the selection to whole clusters: every cluster that has a selected peak is selected with
 * all of its peaks.
 */
public final class SelectWholeCluster extends SelectionTask
{
    public SelectWholeCluster(final MainWindow window)
    {
        super(window);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        final Set<Integer> clusters = new TreeSet<>(customizer.getSelectedClusters());
        for (Object peak : customizer.getSelectedPeaks())
        {
            clusters.add(((ClusterIndex) peak).getCluster());
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
        return true;
    }
}
