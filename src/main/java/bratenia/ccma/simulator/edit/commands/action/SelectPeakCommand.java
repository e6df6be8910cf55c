package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Selects one spin definition (and its spin system) alone. Subclasses change the selection by the
 * clicked definition otherwise, falling back on this.
 */
public class SelectPeakCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    protected final PeakLocation peak;

    public SelectPeakCommand(final SimulatorTool simulator, final PeakLocation peak)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.peak = Preconditions.checkNotNull(peak);
    }

    @Override
    public final void run()
    {
        super.run();
        select(simulator.getStore());
    }

    protected void select(final OverlayLinesSettings store)
    {
        store.setSelectedSpinSystem(peak.getRow());
        store.setSelectedSpinDefs(Collections.singleton(peak.getColumn()));
    }
}
