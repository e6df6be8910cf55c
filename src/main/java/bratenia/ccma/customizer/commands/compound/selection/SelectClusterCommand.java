package bratenia.ccma.customizer.commands.compound.selection;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;

/**
 * Selects one cluster with all of its peaks, as chosen from the compound line's menu.
 */
public final class SelectClusterCommand extends ClusterApplier
{
    public SelectClusterCommand(final MainWindow window, final int cluster)
    {
        super(window, cluster);
    }
}
