package bratenia.ccma.core.common.peaks;

/**
 * The simulated lines of a spin system: for each group (spin definition) its peaks, each with a
 * position and an intensity, and the line width shared by the group's peaks. Immutable.
 */
public final class PeakSet
{
    private static final PeakSet EMPTY = new PeakSet(new double[0][], new double[0][], new double[0]);

    private final double[][] positions;
    private final double[][] intensities;
    private final double[] widths;

    /**
     * @param positions the peak positions of each group
     * @param intensities the peak intensities of each group, shaped as positions
     * @param widths the line width of each group
     */
    public PeakSet(final double[][] positions, final double[][] intensities, final double[] widths)
    {
        if (positions.length != intensities.length || positions.length != widths.length)
            throw new IllegalArgumentException("group counts differ");
        this.positions = new double[positions.length][];
        this.intensities = new double[positions.length][];
        for (int g = 0; g < positions.length; g++)
        {
            if (positions[g].length != intensities[g].length)
                throw new IllegalArgumentException("peak counts differ in group " + g);
            this.positions[g] = positions[g].clone();
            this.intensities[g] = intensities[g].clone();
        }
        this.widths = widths.clone();
    }

    /** @return a set without groups */
    public static PeakSet empty()
    {
        return EMPTY;
    }

    /** @return the number of groups */
    public int getSpinDefCount()
    {
        return positions.length;
    }

    public int getPeakCount(final int group)
    {
        return positions[group].length;
    }

    /** @return the number of peaks of the group, or of all groups for -1 */
    public int getLineCount(final int group)
    {
        if (group >= 0)
            return getPeakCount(group);
        int n = 0;
        for (final double[] p : positions)
            n += p.length;
        return n;
    }

    public double getPeakPosition(final int group, final int peak)
    {
        return positions[group][peak];
    }

    public double getPosition(final int group, final int peak) { return getPeakPosition(group, peak); }

    public double getIntensity(final int group, final int peak)
    {
        return intensities[group][peak];
    }

    public double getPeakAmplitude(final int group, final int peak) { return getIntensity(group, peak); }

    /** @return the line width of the group's peaks */
    public double getLineWidth(final int group)
    {
        return widths[group];
    }

    public double getPeakWidth(final int group) { return getLineWidth(group); }

    public double getOffset(final int group) { return getLineWidth(group); }
}
