package bratenia.ccma.customizer.commands.peak.toggle;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.SelectionTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Adds a peak to the selection, or takes it out when it is selected. A cluster stays selected as a
 * whole only while all of its peaks are.
 */
public final class TogglePeak extends SelectionTask
{
    private final ClusterIndex peak;

    public TogglePeak(final MainWindow window, final ClusterIndex peak)
    {
        super(window);
        this.peak = Preconditions.checkNotNull(peak);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        final Set<Integer> clusters = new TreeSet<>(customizer.getSelectedClusters());
        final Set<ClusterIndex> peaks = new TreeSet<>(customizer.getSelectedPeaks());
        if (!peaks.remove(peak))
        {
            peaks.add(peak);
        }
        else
        {
            clusters.remove(peak.getCluster());
        }
        customizer.setSelection(clusters, peaks);
        return true;
    }
}
