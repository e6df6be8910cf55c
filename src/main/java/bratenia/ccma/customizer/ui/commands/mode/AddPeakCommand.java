package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.ToggleTask;

/**
 * Turns the add-peak mode on, or off when it is on. While it is on, a click in the graph adds a
 * peak there; it stays off without a compound.
 */
public final class AddPeakCommand extends ToggleTask
{
    public AddPeakCommand(final MainWindow window)
    {
        this(window.getCustomizer());
    }

    private AddPeakCommand(final OverlayLinesCustomizer customizer)
    {
        super(customizer::isAddingMode, on -> customizer.setAddingMode(on && customizer.getCompound() != null));
    }
}
