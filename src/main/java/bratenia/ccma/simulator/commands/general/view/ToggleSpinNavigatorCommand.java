/*
 * Exposes the store's show-navigator flag as a toggle command: the first lambda reads the current
 * state, the second writes the chosen one.
 */
package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.task.ToggleTask;

/** Turns the spin navigator on or off. */
public final class ToggleSpinNavigatorCommand extends ToggleTask
{
    public ToggleSpinNavigatorCommand(final SimulatorTool simulator)
    {
        super(() -> simulator.getStore().isShowNavigator(), on -> simulator.getStore().setShowNavigator(on));
    }
}
