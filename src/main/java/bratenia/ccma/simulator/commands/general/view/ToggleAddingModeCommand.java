package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.task.ToggleTask;

/** Turns the mode in which a click on the graph adds a spin definition on or off. */
public final class ToggleAddingModeCommand extends ToggleTask
{
    public ToggleAddingModeCommand(final SimulatorTool simulator)
    {
        super(() -> simulator.getStore().isAddingMode(), on -> simulator.getStore().setAddingMode(on));
    }
}
