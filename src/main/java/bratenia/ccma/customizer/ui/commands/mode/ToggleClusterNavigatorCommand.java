package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.ToggleTask;

/**
 * Shows the cluster navigator, or hides it when it is shown.
 */
public final class ToggleClusterNavigatorCommand extends ToggleTask
{
    public ToggleClusterNavigatorCommand(final OverlayLinesCustomizer customizer)
    {
        super(customizer::isShowNavigator, customizer::setShowNavigator);
    }
}
