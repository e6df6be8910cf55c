/*
 * Selects one spin definition of the selected spin system alone. When a spectral axis exists, it
 * also sets the store's region, in points, to the span of that definition's computed lines. Each
 * line group is widened on both sides by six times its line width.
 */
package bratenia.ccma.simulator.commands.spindef.jump;

import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Jumps to a spin definition of the selected spin system: selects it alone and marks the span of
 * its lines (points), widened by a few line widths, as the graph's region.
 */
public final class JumpToSpinDefCommand extends AbstractTask
{
    /** How many line widths the region reaches past the outermost lines. */
    private static final double PADDING_WIDTHS = 6.0;

    private final SimulatorTool simulator;
    private final int spinDef;

    public JumpToSpinDefCommand(final SimulatorTool simulator, final int spinDef)
    {
        super(true, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        // Only a negative index is rejected here; whether the definition exists is checked in run
        // against the current simulation.
        Preconditions.checkArgument(spinDef >= 0);
        this.spinDef = spinDef;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        final Simulation simulation = store.getSpinSystem();
        final int system = store.getSelectedSpinSystem();
        if (simulation == null || !simulation.hasSpinDef(system, spinDef))
        {
            setCancelled(true);
            return;
        }
        store.setSelectedSpinDefs(Collections.singleton(spinDef));
        // Without a spectral axis the selection is still made but there is no region to set, so
        // the task ends as done, not cancelled.
        if (store.getSpectralAxis() == null)
            return;
        // The line cache holds one peak set per spin system; getPeakIndices names the groups in it
        // that belong to this definition.
        final PeakSet lines = store.getLineCache().getLine(system);
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (final int group : simulation.getPeakIndices(system, spinDef))
        {
            // Lines at 100 and 140 points with width 2 give a pad of 12 and a region of 88 to 152.
            final double pad = PADDING_WIDTHS * lines.getLineWidth(group);
            for (int p = 0; p < lines.getPeakCount(group); p++)
            {
                min = Math.min(min, lines.getPeakPosition(group, p) - pad);
                max = Math.max(max, lines.getPeakPosition(group, p) + pad);
            }
        }
        // If the definition has no groups or no peaks, min stays +∞ and max stays −∞, so the
        // region is left as it was.
        if (min <= max)
            store.setRegionInUnits(new Range(min, max), Unit.PTS);
    }
}
