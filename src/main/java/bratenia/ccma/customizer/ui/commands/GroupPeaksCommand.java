package bratenia.ccma.customizer.ui.commands;

import bratenia.ccma.customizer.MainWindow;

/** Moves the selected peaks, taken from several clusters, into one new cluster (see the base). */
public final class GroupPeaksCommand extends PeaksCommand
{
    public GroupPeaksCommand(final MainWindow window)
    {
        super(window, null, null, false, true);
    }
}
