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
 * Adds the spin definitions from the anchor to the clicked one (both included) to the selection.
 * Without an anchor in the same spin system the clicked definition is selected alone.
 */
public final class ExtendSelectionCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    private final PeakLocation anchor;
    private final PeakLocation peak;

    public ExtendSelectionCommand(final SimulatorTool simulator, final PeakLocation anchor, final PeakLocation peak)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.anchor = anchor;
        this.peak = Preconditions.checkNotNull(peak);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        if (anchor == null || anchor.getRow() != peak.getRow() || store.getSelectedSpinSystem() != peak.getRow())
        {
            store.setSelectedSpinSystem(peak.getRow());
            store.setSelectedSpinDefs(Collections.singleton(peak.getColumn()));
            return;
        }
        final SortedSet<Integer> selection = new TreeSet<Integer>(store.getSelectedSpinDefs());
        for (int sd = Math.min(anchor.getColumn(), peak.getColumn()); sd <= Math.max(anchor.getColumn(), peak.getColumn()); sd++)
            selection.add(sd);
        store.setSelectedSpinDefs(selection);
    }
}
