package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Turns the add-peak mode on, or off when it is on. While it is on, a click in the graph adds a
 * peak there.
 */
public final class AddPeakCommand extends AbstractTask
{
    private final MainWindow window;

    public AddPeakCommand(final MainWindow window)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        customizer.setAddingMode(customizer.getCompound() != null && !customizer.isAddingMode());
    }
}
