package bratenia.ccma.core.values;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;

/**
 * The transform (the offset in ppm its peaks are moved by) of one cluster of a compound in a
 * profile, set by hand or found by a fit. Immutable. UNFIT and CLEARED hold NaN.
 */
public final class Cluster
{
    /** no position: the fit found none */
    public static final Cluster UNFIT = new Cluster(Double.NaN, false);
    /** no position: the fit result was cleared */
    public static final Cluster CLEARED = UNFIT;
    /** no transform: the cluster's peaks at their own positions, as a fit starts from them */
    public static final Cluster TRANSFORM_MIN = new Cluster(0.0, false);

    private final double value;
    private final boolean automatic;

    private Cluster(final double value, final boolean automatic)
    {
        this.value = value;
        this.automatic = automatic;
    }

    /** @return a transform set by hand, in ppm */
    public static Cluster of(final double ppm)
    {
        return new Cluster(ppm, false);
    }

    /** @param automatic true if a fit found the position */
    public static Cluster of(final double ppm, final boolean automatic)
    {
        return new Cluster(ppm, automatic);
    }

    /** @return the transform a fit found as an offset in data points of the axis (points run opposite to ppm) */
    public static Cluster of(final double pts, final SpectralAxis axis)
    {
        return new Cluster(-axis.convertAxisDelta(Unit.PTS, Unit.PPM, pts), true);
    }

    /** @return the transform in ppm; NaN if there is none */
    public double getValue()
    {
        return value;
    }

    public double getOffset()
    {
        return value;
    }

    /** @return true if the cluster has no position of its own and stays where the library puts it */
    public boolean isUnmoved()
    {
        return Double.isNaN(value);
    }

    /** @return the transform in the given unit of the axis (a distance, not a position) */
    public double getPosition(final Unit unit, final SpectralAxis axis)
    {
        return axis.convertAxisDelta(Unit.PPM, unit, value);
    }

    public boolean isZero()
    {
        return value == 0.0;
    }

    public boolean isUndefined()
    {
        return isUnmoved();
    }

    /** @return true if a fit set the position */
    public boolean isAutomatic()
    {
        return automatic;
    }

    public boolean isAutofit()
    {
        return isFitted();
    }

    /** @return true if a fit found the position */
    public boolean isFitted()
    {
        return automatic && !Double.isNaN(value);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Cluster && Double.compare(value, ((Cluster) o).value) == 0 && automatic == ((Cluster) o).automatic;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value) * 31 + Boolean.hashCode(automatic);
    }

    @Override
    public String toString()
    {
        return Double.isNaN(value) ? "" : value + (automatic ? " (auto)" : "");
    }
}
