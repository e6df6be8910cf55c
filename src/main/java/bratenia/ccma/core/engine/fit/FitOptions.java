package bratenia.ccma.core.engine.fit;

import com.google.common.base.Preconditions;

/**
 * How sums of simulated lines are evaluated: how far from its centre (in widths) a line still
 * counts, and how finely the position of the sum's maximum is searched for.
 */
public final class FitOptions {
    /** Lines count everywhere; the maximum is refined in 40 steps. */
    public static final FitOptions DEFAULT = new FitOptions(Double.POSITIVE_INFINITY, 40);

    private final double cutoffWidths;
    private final int refinementSteps;

    /**
     * @param cutoffWidths distance from its centre, in widths, beyond which a line is left out
     *            of a sum; positive, or infinite to keep every line everywhere
     * @param refinementSteps number of golden-section steps used to locate a maximum; at least 1
     */
    public FitOptions(final double cutoffWidths, final int refinementSteps) {
        Preconditions.checkArgument(cutoffWidths > 0.0, "cutoff must be positive: %s", cutoffWidths);
        Preconditions.checkArgument(refinementSteps >= 1, "at least one refinement step: %s", refinementSteps);
        this.cutoffWidths = cutoffWidths;
        this.refinementSteps = refinementSteps;
    }

    /** The given options, or {@link #DEFAULT} for {@code null}. */
    public static FitOptions orDefault(final FitOptions options) {
        return options == null ? DEFAULT : options;
    }

    public double getCutoffWidths() {
        return cutoffWidths;
    }

    public int getRefinementSteps() {
        return refinementSteps;
    }

    public FitOptions withCutoffWidths(final double widths) {
        return new FitOptions(widths, refinementSteps);
    }

    public FitOptions withRefinementSteps(final int steps) {
        return new FitOptions(cutoffWidths, steps);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof FitOptions && Double.compare(cutoffWidths, ((FitOptions) o).cutoffWidths) == 0
                && refinementSteps == ((FitOptions) o).refinementSteps;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(cutoffWidths) + refinementSteps;
    }

    @Override
    public String toString() {
        return "FitOptions[cutoff=" + cutoffWidths + " widths, steps=" + refinementSteps + "]";
    }
}
