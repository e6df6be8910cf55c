package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/** Turns the spin navigator on or off. */
public final class ToggleSpinNavigatorCommand extends AbstractTask
{
    private final SimulatorTool simulator;

    public ToggleSpinNavigatorCommand(final SimulatorTool simulator)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        store.setShowNavigator(!store.isShowNavigator());
    }
}
