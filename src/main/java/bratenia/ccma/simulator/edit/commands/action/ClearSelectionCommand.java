/*
 * Empties the store's selection of spin definitions; the selected spin system is left untouched.
 * The task holds nothing but the tool and reads no other state, so every run gives the same
 * result.
 */
package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Set;

/** Selects no spin definition; the spin system stays selected. */
public final class ClearSelectionCommand extends AbstractTask
{
    private final SimulatorTool simulator;

    public ClearSelectionCommand(final SimulatorTool simulator)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
    }

    @Override
    public void run()
    {
        super.run();
        simulator.getStore().setSelectedSpinDefs((Set) null);
    }
}
