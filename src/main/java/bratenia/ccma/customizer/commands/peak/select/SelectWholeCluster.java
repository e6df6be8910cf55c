package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Widens the selection to whole clusters: every cluster that has a selected peak is selected with
 * all of its peaks.
 */
public final class SelectWholeCluster extends AbstractTask
{
    private final MainWindow window;

    public SelectWholeCluster(final MainWindow window)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null)
        {
            setCancelled(true);
            return;
        }
        final Set<Integer> clusters = new TreeSet<>(customizer.getSelectedClusters());
        for (Object peak : customizer.getSelectedPeaks())
        {
            clusters.add(((ClusterIndex) peak).getCluster());
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
    }
}
