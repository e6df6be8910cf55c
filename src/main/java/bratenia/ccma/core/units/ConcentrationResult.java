package bratenia.ccma.core.units;

/**
 * The concentration a solver computed from an area, or why there is none. Immutable.
 */
public final class ConcentrationResult
{
    /** nothing computed (the solver is off or the compound is left out); counts as zero */
    public static final ConcentrationResult EMPTY = new ConcentrationResult(0.0, true, false);
    /** the compound has no lines in the solver */
    public static final ConcentrationResult MISSING = new ConcentrationResult(Double.NaN, false, true);
    /** the compound has no concentration scale */
    public static final ConcentrationResult NONE = new ConcentrationResult(Double.NaN, true, true);
    public static final ConcentrationResult ZERO = new ConcentrationResult(0.0, false, false);

    private final double value;
    private final boolean empty;
    private final boolean missing;

    private ConcentrationResult(final double value, final boolean empty, final boolean missing)
    {
        this.value = value;
        this.empty = empty;
        this.missing = missing;
    }

    /** @return a computed concentration, in mM */
    public static ConcentrationResult of(final double value)
    {
        return new ConcentrationResult(value, false, Double.isNaN(value));
    }

    public double getValue()
    {
        return value;
    }

    public double getAmount()
    {
        return value;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    public boolean isMissing()
    {
        return missing;
    }

    /** @return true for a value that is no real amount (zero or below) and is left out when filtering */
    public boolean isFiltered()
    {
        return !missing && value <= 0.0;
    }

    @Override
    public String toString()
    {
        return missing ? "" : Double.toString(value);
    }
}
