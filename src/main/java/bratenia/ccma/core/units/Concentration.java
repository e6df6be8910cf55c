package bratenia.ccma.core.units;

/**
 * A concentration in millimolar (mM), set by hand or found automatically by a fit. Immutable.
 * A concentration without a value (EMPTY, UNKNOWN, NONE, CLEARED) holds NaN.
 */
public final class Concentration extends Number
{
    /** no concentration: not fitted, cleared or not applicable */
    public static final Concentration EMPTY = new Concentration(Double.NaN, false);
    public static final Concentration UNKNOWN = EMPTY;
    public static final Concentration NONE = EMPTY;
    public static final Concentration CLEARED = EMPTY;
    public static final Concentration ZERO = new Concentration(0.0, false);
    /** the concentration a new compound starts with */
    public static final Concentration DEFAULT = new Concentration(1.0, false);

    private final double millimolar;
    private final boolean automatic;

    private Concentration(final double millimolar, final boolean automatic)
    {
        this.millimolar = millimolar;
        this.automatic = automatic;
    }

    /** As a number (for formats): the value in mM. */
    @Override public double doubleValue() { return millimolar; }

    @Override public float floatValue() { return (float) millimolar; }

    @Override public long longValue() { return (long) millimolar; }

    @Override public int intValue() { return (int) millimolar; }

    /** @return a concentration entered by hand, in mM */
    public static Concentration of(final double millimolar)
    {
        return new Concentration(millimolar, false);
    }

    /** @return a concentration in mM, null for null */
    public static Concentration of(final Double millimolar)
    {
        return millimolar == null ? null : of(millimolar.doubleValue());
    }

    /** @param automatic true if a fit found the value */
    public static Concentration of(final double millimolar, final boolean automatic)
    {
        return new Concentration(millimolar, automatic);
    }

    public static Concentration valueOf(final double millimolar)
    {
        return of(millimolar);
    }

    /** @return the value in mM; NaN if there is none */
    public double getValue()
    {
        return millimolar;
    }

    /** @return the value in mM; 0 if there is none */
    public double getAmount()
    {
        return isEmpty() ? 0.0 : millimolar;
    }

    public double getMillimolar()
    {
        return millimolar;
    }

    /** @return a concentration given in the unit, converted with the compound's scale for mg/dL */
    public static Concentration of(final double value, final ConcUnit unit, final Scale scale, final boolean automatic)
    {
        switch (unit)
        {
            case MICROMOL_PER_LITRE: return of(value / 1000.0, automatic);
            case MG_PER_DLITRE: return of(scale.toMillimolar(value), automatic);
            default: return of(value, automatic);
        }
    }

    /** @return the value in the unit, converted with the compound's scale for mg/dL */
    public double getValue(final ConcUnit unit, final Scale scale)
    {
        switch (unit)
        {
            case MICROMOL_PER_LITRE: return getMicromolar();
            case MG_PER_DLITRE: return getMilligramsPerDecilitre(scale);
            default: return millimolar;
        }
    }

    public double getMilligramsPerDecilitre(final Scale scale)
    {
        return scale.toMilligramsPerDecilitre(millimolar);
    }

    public double getMicromolar()
    {
        return millimolar * 1000.0;
    }

    /** @return true if a fit found the value */
    public boolean isAutomatic()
    {
        return automatic;
    }

    public boolean isFitted()
    {
        return automatic && !isEmpty();
    }

    /** @return true if there is no value */
    public boolean isEmpty()
    {
        return Double.isNaN(millimolar);
    }

    public boolean isUnknown() { return isEmpty(); }

    public boolean isUndefined() { return isEmpty(); }

    public boolean isUnset() { return isEmpty(); }

    public boolean isMissing() { return isEmpty(); }

    public boolean isNaN() { return isEmpty(); }

    /** @return true for a value that is no real amount (zero or below) and is left out when filtering */
    public boolean isFiltered()
    {
        return !isEmpty() && millimolar <= 0.0;
    }

    public boolean isZero()
    {
        return millimolar == 0.0;
    }

    public boolean isNegative()
    {
        return millimolar < 0.0;
    }

    public boolean isInfinite()
    {
        return Double.isInfinite(millimolar);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Concentration && Double.compare(millimolar, ((Concentration) o).millimolar) == 0
            && automatic == ((Concentration) o).automatic;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(millimolar) * 31 + Boolean.hashCode(automatic);
    }

    @Override
    public String toString()
    {
        return isEmpty() ? "" : millimolar + " mM" + (automatic ? " (auto)" : "");
    }

    /** The range of concentrations the program accepts. */
    public static final class Limits
    {
        private static final double MAXIMUM_MM = 1000.0;

        private Limits()
        {
        }

        /** @return the highest concentration, in mM */
        public static double getMaximum()
        {
            return MAXIMUM_MM;
        }
    }

    /** Converts the highest concentration into the units shown. */
    public static final class Conversion
    {
        private Conversion()
        {
        }

        /** @return the highest concentration in the unit, converted with the scale for mg/dL */
        public static double convert(final ConcUnit unit, final Scale scale)
        {
            return of(Limits.getMaximum()).getValue(unit, scale);
        }
    }
}
