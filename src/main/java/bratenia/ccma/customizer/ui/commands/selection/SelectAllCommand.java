package bratenia.ccma.customizer.ui.commands.selection;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects all clusters and peaks of the compound.
 */
public final class SelectAllCommand extends AbstractTask
{
    private final MainWindow window;

    public SelectAllCommand(final MainWindow window)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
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
        for (int c = 0, n = compound.getClusterCount(); c < n; c++)
        {
            clusters.add(c);
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
    }
}
