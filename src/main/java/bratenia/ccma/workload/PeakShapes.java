package bratenia.ccma.workload;

import bratenia.ccma.common.DistributionFactory;

/**
 * The sum of Lorentzian peaks, each an {@link AcwrValue} (height, center in points, full width at
 * half height in points), as a curve over the points of a spectrum.
 */
public class PeakShapes implements Curve
{
    private final AcwrValue[] peaks;

    public PeakShapes(final AcwrValue... peaks)
    {
        this.peaks = peaks.clone();
    }

    @Override
    public double evaluate(final double x)
    {
        double sum = 0.0;
        for (final AcwrValue p : peaks)
            sum += DistributionFactory.lorentzian(x, p.amplitude, p.center, p.width);
        return sum;
    }

    public double evaluate(final int x)
    {
        return evaluate((double) x);
    }

    /**
     * Adds the peaks to (or, with subtract, takes them from) a spectrum's totals, point by point,
     * and counts in overlaps how many peaks reach each point (their distribution range covers it).
     */
    public void accumulate(final boolean subtract, final double[] overlaps, final double[] totals)
    {
        final double sign = subtract ? -1.0 : 1.0;
        for (int i = 0; i < totals.length; i++)
            totals[i] += sign * evaluate(i);
        for (final AcwrValue p : peaks)
            if (p.distribution != null)
                for (int i = 0; i < overlaps.length; i++)
                    if (p.distribution.contains(i))
                        overlaps[i] += sign;
    }

    /** @return the mean height of the peaks, weighted by their areas (as {@link #getAverage()}) */
    public double getIntegral()
    {
        return getAverage();
    }

    /** @return the mean height of the peaks, weighted by their areas */
    public double getAverage()
    {
        double weighted = 0.0, total = 0.0;
        for (final AcwrValue p : peaks)
        {
            final double area = DistributionFactory.peakArea(p.amplitude, p.width);
            weighted += area * p.amplitude;
            total += area;
        }
        return total == 0.0 ? 0.0 : weighted / total;
    }

    @Override
    public boolean isEmpty()
    {
        return peaks.length == 0;
    }

    @Override
    public void findExtrema(final double start, final double end, final double[] x, final double[] y)
    {
        Curves.scanExtrema(this, start, end, x, y);
    }
}
