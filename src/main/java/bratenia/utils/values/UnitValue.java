/*
 * Holds a number with its unit string and compares, hashes and prints the pair as one value; both
 * fields are final, so an instance never changes after construction.
 */
package bratenia.utils.values;

import java.util.Objects;

/** A number with the unit it is given in (such as "ppm" or "Hz"). */
public final class UnitValue
{
    private final double value;
    private final String unit;

    public UnitValue(final double value, final String unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public double getValue()
    {
        return value;
    }

    public String getUnit()
    {
        return unit;
    }

    @Override
    public boolean equals(final Object other)
    {
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, which agrees with
        // the hash Objects.hash builds from the boxed Double.
        return other instanceof UnitValue && Double.compare(((UnitValue) other).value, value) == 0
                && Objects.equals(((UnitValue) other).unit, unit);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value, unit);
    }

    @Override
    public String toString()
    {
        // A null or empty unit prints the bare number, so (7.0, "") gives "7.0" while (600.0,
        // "Hz") gives "600.0 Hz".
        return unit == null || unit.isEmpty() ? Double.toString(value) : value + " " + unit;
    }
}
