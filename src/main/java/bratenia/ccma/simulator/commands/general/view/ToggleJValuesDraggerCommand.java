/*
 * Exposes the store's show-couplings flag as a toggle command: the first lambda reads the current
 * state, the second writes the chosen one.
 */
package bratenia.ccma.simulator.commands.general.view;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.task.ToggleTask;

/** Turns the J-values dragger on or off. */
public final class ToggleJValuesDraggerCommand extends ToggleTask
{
    public ToggleJValuesDraggerCommand(final SimulatorTool simulator)
    {
        super(() -> simulator.getStore().isShowCouplings(), on -> simulator.getStore().setShowCouplings(on));
    }
}
