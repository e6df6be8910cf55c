package bratenia.ccma.core.units;

/**
 * The level of a cluster: the offset its values are placed at. Immutable; {@link #ZERO} is the
 * level of a cluster that has not been positioned.
 */
public final class Level
{
    public static final Level ZERO = new Level(0.0);

    private final double value;

    private Level(final double value)
    {
        this.value = value;
    }

    public static Level of(final double value)
    {
        return value == 0.0 ? ZERO : new Level(value);
    }

    public double getValue()
    {
        return value;
    }

    public boolean isZero()
    {
        return value == 0.0;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Level && Double.compare(value, ((Level) o).value) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }

    @Override
    public String toString()
    {
        return Double.toString(value);
    }
}
