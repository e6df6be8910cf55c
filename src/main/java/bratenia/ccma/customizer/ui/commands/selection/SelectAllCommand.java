/*
 * Selects every cluster of the compound together with all of their peaks.
 */
package bratenia.ccma.customizer.ui.commands.selection;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.commands.peak.select.SelectionTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Selects all clusters and peaks of the compound.
 */
public final class SelectAllCommand extends SelectionTask
{
    public SelectAllCommand(final MainWindow window)
    {
        super(window);
    }

    @Override
    protected boolean select(final OverlayLinesCustomizer customizer, final Compound compound)
    {
        // Indices 0 to n-1, e.g. {0, 1, 2} for three clusters, and peaksOf then supplies those
        // clusters' peaks; an empty compound gives empty sets.
        final Set<Integer> clusters = new TreeSet<>();
        for (int c = 0, n = compound.getClusterCount(); c < n; c++)
        {
            clusters.add(c);
        }
        customizer.setSelection(clusters, ClusterApplier.peaksOf(compound, clusters));
        return true;
    }
}
