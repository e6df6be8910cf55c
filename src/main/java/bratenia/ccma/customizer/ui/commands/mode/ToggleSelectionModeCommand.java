/*
 * Toggles the window's selection mode between single peaks and whole clusters.
 */
package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.SelectionMode;
import bratenia.utils.task.ToggleTask;

/**
 * Switches between selecting single peaks and selecting whole clusters.
 */
public final class ToggleSelectionModeCommand extends ToggleTask
{
    public ToggleSelectionModeCommand(final MainWindow window)
    {
        this(window.getCustomizer());
    }

    private ToggleSelectionModeCommand(final OverlayLinesCustomizer customizer)
    {
        // On means any mode other than PEAK; turning it on sets CLUSTER and turning it off sets
        // PEAK.
        super(() -> customizer.getSelectionMode() != SelectionMode.PEAK,
            clusters -> customizer.setSelectionMode(clusters ? SelectionMode.CLUSTER : SelectionMode.PEAK));
    }
}
