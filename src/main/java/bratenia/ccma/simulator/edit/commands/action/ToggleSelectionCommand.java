package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adds a spin definition to the selection, or takes it out if it is selected. A definition of
 * another spin system is selected alone.
 */
public final class ToggleSelectionCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    private final PeakLocation peak;

    public ToggleSelectionCommand(final SimulatorTool simulator, final PeakLocation peak)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.peak = Preconditions.checkNotNull(peak);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        if (store.getSelectedSpinSystem() != peak.getRow())
        {
            store.setSelectedSpinSystem(peak.getRow());
            store.setSelectedSpinDefs(Collections.singleton(peak.getColumn()));
            return;
        }
        final SortedSet<Integer> selection = new TreeSet<Integer>(store.getSelectedSpinDefs());
        if (!selection.remove(peak.getColumn()))
            selection.add(peak.getColumn());
        store.setSelectedSpinDefs(selection);
    }
}
