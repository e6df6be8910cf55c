package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adds a spin definition to the selection, or takes it out if it is selected. A definition of
 * another spin system is selected alone.
 */
public final class ToggleSelectionCommand extends SelectPeakCommand
{
    public ToggleSelectionCommand(final SimulatorTool simulator, final PeakLocation peak)
    {
        super(simulator, peak);
    }

    @Override
    protected void select(final OverlayLinesSettings store)
    {
        if (store.getSelectedSpinSystem() != peak.getRow())
        {
            super.select(store);
            return;
        }
        final SortedSet<Integer> selection = new TreeSet<Integer>(store.getSelectedSpinDefs());
        if (!selection.remove(peak.getColumn()))
            selection.add(peak.getColumn());
        store.setSelectedSpinDefs(selection);
    }
}
