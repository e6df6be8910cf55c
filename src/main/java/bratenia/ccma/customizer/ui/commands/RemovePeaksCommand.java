package bratenia.ccma.customizer.ui.commands;

import bratenia.ccma.customizer.MainWindow;

/** Removes the selected peaks from the compound, and the clusters they leave empty (see the base). */
public final class RemovePeaksCommand extends PeaksCommand
{
    private RemovePeaksCommand(final MainWindow window)
    {
        super(window, null, null, false, false);
    }

    /** The command that removes the peaks selected now. */
    public static RemovePeaksCommand create(final MainWindow window)
    {
        return new RemovePeaksCommand(window);
    }
}
