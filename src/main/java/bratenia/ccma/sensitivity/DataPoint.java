package bratenia.ccma.sensitivity;

import bratenia.ccma.core.units.PH;

import java.util.Objects;

/**
 * A value measured at a pH, as drawn on the pH sensitivity chart. Immutable.
 */
public final class DataPoint
{
    private final PH x;
    private final double y;

    public DataPoint(final PH x, final double y)
    {
        this.x = Objects.requireNonNull(x);
        this.y = y;
    }

    public PH getX() { return x; }

    public double getY() { return y; }

    /** The pH the value belongs to, which identifies the point within a series. */
    public PH getKey() { return x; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof DataPoint && x.equals(((DataPoint) o).x) && Double.compare(y, ((DataPoint) o).y) == 0;
    }

    @Override
    public int hashCode()
    {
        return x.hashCode() * 31 + Double.hashCode(y);
    }
}
