package bratenia.ccma.simulator.edit.commands.action;

import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Collections;

/** Selects one spin definition (and its spin system) alone. */
public final class SelectPeakCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    private final PeakLocation peak;

    public SelectPeakCommand(final SimulatorTool simulator, final PeakLocation peak)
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
        store.setSelectedSpinSystem(peak.getRow());
        store.setSelectedSpinDefs(Collections.singleton(peak.getColumn()));
    }
}
