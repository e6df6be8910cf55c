package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.spectrum.cluster.ClusterPeak;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * A cluster peak representing a spin definition.
 */
public class SpindefRange extends ClusterPeak
{
    private final int row;
    private final int column;

    /**
     * Instantiates a new {@code SpindefRange}.
     *
     * @param   tool            The tool to which to assign the range.
     * @param   row             The spin system index.
     * @param   column          The spin definition index.
     *
     * @pre     {@code tool != null}
     * @pre     {@code row >= 0}
     * @pre     {@code column >= 0}
     */
    public SpindefRange(SimulatorTool tool, int row, int column)
    {
        // The superclass is constructed before the checks, so a bad argument may reach it first.
        super(tool, new PeakLocation(row, column));
        Preconditions.checkArgument(tool != null);
        Preconditions.checkArgument(row >= 0);
        Preconditions.checkArgument(column >= 0);

        this.row = row;
        this.column = column;
    }

    @Override
    protected double getValue()
    {
        // The value is the current position of this spin definition in the simulation.
        return ((SimulatorTool) getSimulator()).getStore().getSpinSystem().getCenterPpm(row, column);
    }

    @Override
    public Range getRange()
    {
        // Range of the spin def, plus padding
        final double factor = 6.0;
        final double padding = 0.1;
        final OverlayLinesSettings settings = ((SimulatorTool) getSimulator()).getStore();
        final Simulation simulation = settings.getSpinSystem();
        final SpectralAxis axis = settings.getSpectralAxis();
        final LineCache cache = settings.getLineCache();

        assert axis != null && simulation != null;

        // Empty range
        Range fit = Range.EMPTY;

        // Line of the spin system
        final PeakSet line = cache.getLine(row);

        double min = Double.NEGATIVE_INFINITY;
        double max = Double.POSITIVE_INFINITY;

        for(int group : simulation.getPeakIndices(row, new int[]{column}))
        {
            // Each peak is widened by six times its group's offset.
            final double width = factor * line.getOffset(group);
            int peakCount = line.getPeakCount(group);

            for(int l = 0; l < peakCount; ++l)
            {
                final double location = line.getPeakPosition(group, l);

                // The names are swapped: max holds the lowest lower edge so far and min the
                // highest upper edge so far.
                max = Math.min(max, location - width);
                min = Math.max(min, location + width);
            }

            // Ten percent of the span is added on each side; for example 1.0 to 2.0 pads to 0.9
            // and 2.1.
            if(!Double.isInfinite(max))
            {
                final double span = min - max;

                // Reassigned after each group, so the result holds whatever bounds have
                // accumulated by the last group; with no groups the range stays empty.
                fit = new Range(max - span * padding, min + span * padding);
            }
        }

        return fit;
    }
}
