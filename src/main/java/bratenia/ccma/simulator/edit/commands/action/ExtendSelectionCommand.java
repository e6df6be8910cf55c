package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adds the spin definitions from the anchor to the clicked one (both included) to the selection.
 * Without an anchor in the same spin system the clicked definition is selected alone.
 */
public final class ExtendSelectionCommand extends SelectPeakCommand
{
    private final PeakLocation anchor;

    public ExtendSelectionCommand(final SimulatorTool simulator, final PeakLocation anchor, final PeakLocation peak)
    {
        super(simulator, peak);
        this.anchor = anchor;
    }

    @Override
    protected void select(final OverlayLinesSettings store)
    {
        if (anchor == null || anchor.getRow() != peak.getRow() || store.getSelectedSpinSystem() != peak.getRow())
        {
            super.select(store);
            return;
        }
        final SortedSet<Integer> selection = new TreeSet<Integer>(store.getSelectedSpinDefs());
        for (int sd = Math.min(anchor.getColumn(), peak.getColumn()); sd <= Math.max(anchor.getColumn(), peak.getColumn()); sd++)
            selection.add(sd);
        store.setSelectedSpinDefs(selection);
    }
}
