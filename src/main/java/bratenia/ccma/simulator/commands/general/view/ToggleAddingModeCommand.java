package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/** Turns the mode in which a click on the graph adds a spin definition on or off. */
public final class ToggleAddingModeCommand extends AbstractTask
{
    private final SimulatorTool simulator;

    public ToggleAddingModeCommand(final SimulatorTool simulator)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        store.setAddingMode(!store.isAddingMode());
    }
}
