package bratenia.ccma.common;

import bratenia.utils.range.Range;

/**
 * Lorentzian line shapes: values, areas and the spans of x a peak covers. A peak has a height
 * (amplitude), a center and a width, the full width at half height, in the units of x.
 * L(x) = height * width^2 / (4 (x - center)^2 + width^2).
 */
public final class DistributionFactory
{
    private DistributionFactory()
    {
    }

    /** @return the value at x of a peak of the width */
    public static double lorentzian(final double x, final double height, final double center, final double width)
    {
        return lorentzianSquaredWidth(x, height, center, width * width);
    }

    /** @return the value at x of a peak whose squared width is given */
    public static double lorentzianSquaredWidth(final double x, final double height, final double center, final double widthSquared)
    {
        final double d = x - center;
        return height * widthSquared / (4 * d * d + widthSquared);
    }

    /** @return the area of a peak */
    public static double peakArea(final double height, final double width)
    {
        return Math.PI * height * width / 2.0;
    }

    public static double computeArea(final double height, final double width) { return peakArea(height, width); }

    public static double area(final double height, final double width) { return peakArea(height, width); }

    public static double integral(final double height, final double width) { return peakArea(height, width); }

    /** @return the area of a peak between lower and upper (null: unbounded) */
    public static double peakAreaWithin(final double height, final double center, final double width, final Double lower,
        final Double upper)
    {
        final double lo = lower == null ? Double.NEGATIVE_INFINITY : lower;
        final double hi = upper == null ? Double.POSITIVE_INFINITY : upper;
        if (width <= 0 || hi <= lo)
            return 0.0;
        final double g = width / 2.0;
        return height * g * (Math.atan((hi - center) / g) - Math.atan((lo - center) / g));
    }

    public static double boundedIntegral(final double height, final double center, final double width, final double lower,
        final double upper)
    {
        return peakAreaWithin(height, center, width, lower, upper);
    }

    public static double integrate(final double height, final double center, final double width, final double lower,
        final double upper)
    {
        return peakAreaWithin(height, center, width, lower, upper);
    }

    /** @return the central span that holds the fraction (0..1) of the peak's area */
    public static Range confidenceRange(final double center, final double width, final double fraction)
    {
        final double d = width / 2.0 * Math.tan(Math.PI * fraction / 2.0);
        return new Range(center - d, center + d);
    }

    public static Range create(final double center, final double width, final double fraction)
    {
        return confidenceRange(center, width, fraction);
    }

    /** @return center plus and minus the given number of widths */
    public static Range range(final double center, final double width, final double widths)
    {
        return new Range(center - widths * width, center + widths * width);
    }

    /** @return the span where the peak is at least the threshold; just the center if it never is */
    public static Range peakExtent(final double height, final double center, final double width, final double threshold)
    {
        final double d = threshold >= height || threshold <= 0 ? 0.0 : width / 2.0 * Math.sqrt(height / threshold - 1.0);
        return new Range(center - d, center + d);
    }

    public static Range computeDistribution(final double height, final double center, final double width, final double threshold)
    {
        return peakExtent(height, center, width, threshold);
    }

    public static Range createWithHeight(final double height, final double center, final double width, final double threshold)
    {
        return peakExtent(height, center, width, threshold);
    }

    /** Same as {@link #peakExtent}, with the arguments in the same order. */
    public static Range estimateSpread(final double height, final double center, final double width,
        final double threshold)
    {
        return peakExtent(height, center, width, threshold);
    }
}
