package bratenia.ccma.customizer.ui.commands.mode;

import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Shows the cluster navigator, or hides it when it is shown.
 */
public final class ToggleClusterNavigatorCommand extends AbstractTask
{
    private final OverlayLinesCustomizer customizer;

    public ToggleClusterNavigatorCommand(final OverlayLinesCustomizer customizer)
    {
        super(true, false);
        this.customizer = Preconditions.checkNotNull(customizer);
    }

    @Override
    public void run()
    {
        super.run();
        customizer.setShowNavigator(!customizer.isShowNavigator());
    }
}
