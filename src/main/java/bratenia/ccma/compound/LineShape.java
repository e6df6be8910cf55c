package bratenia.ccma.compound;

import bratenia.ccma.common.DistributionFactory;

/**
 * The shape a cluster's peaks are drawn with. A cluster inserted without one (null) uses
 * {@link #LORENTZIAN}.
 */
public enum LineShape
{
    LORENTZIAN;

    /** The value at x of a peak of this shape with the given height, center and full width at half height. */
    public double evaluate(final double x, final double height, final double center, final double width)
    {
        return DistributionFactory.lorentzian(x, height, center, width);
    }
}
