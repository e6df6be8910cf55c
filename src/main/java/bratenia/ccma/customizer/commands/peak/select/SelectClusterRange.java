package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects the clusters from one to another (both included, in either order) with all their peaks,
 * replacing the selection.
 */
public final class SelectClusterRange extends AbstractTask
{
    private final MainWindow window;
    private final int from;
    private final int to;

    public SelectClusterRange(final MainWindow window, final int from, final int to)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
        this.from = from;
        this.to = to;
    }

    @Override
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
        final Set<Integer> clusters = new TreeSet<>();
        for (int c = Math.min(from, to); c <= Math.max(from, to); c++)
        {
            if (compound.containsCluster(c))
            {
                clusters.add(c);
            }
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
    }
}
