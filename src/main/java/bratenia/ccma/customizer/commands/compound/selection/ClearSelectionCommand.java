package bratenia.ccma.customizer.commands.compound.selection;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.commands.peak.select.ClearSelection;

/**
 * Clears the selection of clusters and peaks, as the compound line's menu does first.
 */
public final class ClearSelectionCommand extends ClearSelection
{
    public ClearSelectionCommand(final MainWindow window)
    {
        super(window);
    }
}
