package bratenia.ccma.customizer.commands.compound.selection;

import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.SelectPeak;

/**
 * Selects one peak, as chosen from the compound line's menu.
 */
public final class SelectPeakCommand extends SelectPeak
{
    public SelectPeakCommand(final MainWindow window, final ClusterIndex peak)
    {
        super(window, peak);
    }
}
