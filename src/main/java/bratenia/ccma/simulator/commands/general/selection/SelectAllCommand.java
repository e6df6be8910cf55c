/*
 * Replaces the spin definition selection of the store with every definition index of the selected
 * spin system; the task is cancelled when there is no simulation or the selected system index does
 * not exist in it.
 */
package bratenia.ccma.simulator.commands.general.selection;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/** Selects every spin definition of the selected spin system. */
public final class SelectAllCommand extends AbstractTask
{
    private final SimulatorTool simulator;

    public SelectAllCommand(final SimulatorTool simulator)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        final Simulation simulation = store.getSpinSystem();
        final int system = store.getSelectedSpinSystem();
        // hasSpinSystem guards both an unset selection and a stale index left after systems were
        // removed, so getSpinDefCount is only asked about a real system.
        if (simulation == null || !simulation.hasSpinSystem(system))
        {
            setCancelled(true);
            return;
        }
        // The indices run from 0 to the count minus one, so four definitions give {0, 1, 2, 3}; a
        // system with no definitions gives an empty set and still counts as done, not cancelled.
        final Set<Integer> all = new TreeSet<>();
        for (int sd = 0; sd < simulation.getSpinDefCount(system); sd++)
            all.add(sd);
        store.setSelectedSpinDefs(all);
    }
}
