package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/** Turns the J-values dragger on or off. */
public final class ToggleJValuesDraggerCommand extends AbstractTask
{
    private final SimulatorTool simulator;

    public ToggleJValuesDraggerCommand(final SimulatorTool simulator)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        store.setShowCouplings(!store.isShowCouplings());
    }
}
