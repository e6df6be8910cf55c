package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.SelectionMode;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Switches between selecting single peaks and selecting whole clusters.
 */
public final class ToggleSelectionModeCommand extends AbstractTask
{
    private final MainWindow window;

    public ToggleSelectionModeCommand(final MainWindow window)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        customizer.setSelectionMode(customizer.getSelectionMode() == SelectionMode.PEAK ? SelectionMode.CLUSTER
            : SelectionMode.PEAK);
    }
}
