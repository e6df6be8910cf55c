package bratenia.ccma.core.data.fit;

/**
 * How a model curve is evaluated: lines farther than a number of their widths from a point are
 * left out of its value, which makes long spectra cheap to evaluate.
 */
public final class FitConfig
{
    /** Evaluates every line at every point. */
    public static final FitConfig EXACT = new FitConfig(Double.POSITIVE_INFINITY);

    private final double cutoffWidths;

    /** @param cutoffWidths how many widths from its centre a line still counts (more than 0) */
    public FitConfig(final double cutoffWidths)
    {
        if (!(cutoffWidths > 0))
            throw new IllegalArgumentException("cutoff " + cutoffWidths);
        this.cutoffWidths = cutoffWidths;
    }

    public double getCutoffWidths()
    {
        return cutoffWidths;
    }
}
