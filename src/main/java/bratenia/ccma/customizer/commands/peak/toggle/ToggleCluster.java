package bratenia.ccma.customizer.commands.peak.toggle;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.TreeSet;

/**
 * Adds a cluster with all its peaks to the selection, or takes it and its peaks out when it is
 * selected.
 */
public final class ToggleCluster extends AbstractTask
{
    private final MainWindow window;
    private final int cluster;

    public ToggleCluster(final MainWindow window, final int cluster)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
        this.cluster = cluster;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null || !compound.containsCluster(cluster))
        {
            setCancelled(true);
            return;
        }
        final Set<Integer> clusters = new TreeSet<>(customizer.getSelectedClusters());
        final Set<ClusterIndex> peaks = new TreeSet<>(customizer.getSelectedPeaks());
        final Set<ClusterIndex> own = ClusterApplier.peaksOf(compound, ImmutableSet.of(cluster));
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
    }
}
