package bratenia.ccma.customizer.selection;

import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.customizer.CustomizerActions;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

/**
 * Keeps the state of the Compound Builder's actions in step with the window: installs the actions
 * and re-evaluates which are enabled whenever the compound, its clusters and peaks, the selection,
 * the modes or the document change.
 */
public final class StatusBar
{
    private final MainWindow window;
    private final StateListener stateListener;
    private final PeakDataAdapter peakListener;

    public StatusBar(final MainWindow window)
    {
        this.window = Preconditions.checkNotNull(window);
        final CustomizerActions actions = window.getActions();
        stateListener = what -> actions.refreshActions();
        peakListener = new PeakDataAdapter()
        {
            @Override
            public void compoundChanged()
            {
                actions.refreshActions();
            }
        };
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        customizer.addStateListener(stateListener);
        customizer.getOverlay().addListener(false, peakListener);
        actions.install();
    }

    public void dispose()
    {
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        customizer.getOverlay().removeListener(peakListener);
        customizer.removeStateListener(stateListener);
        window.getActions().uninstall();
    }
}
