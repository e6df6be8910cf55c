package bratenia.ccma.core.units;

import bratenia.utils.range.Range;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The pH of a sample. Immutable; UNKNOWN holds NaN.
 */
public final class PH implements Comparable<PH>
{
    public static final PH MIN = new PH(0.0);
    public static final PH MAX = new PH(14.0);
    public static final PH DEFAULT = new PH(7.0);
    /** the pH that reference values are given for */
    public static final PH VALUE = DEFAULT;
    public static final PH UNKNOWN = new PH(Double.NaN);

    /** every pH a sample can have */
    public static final Range FULL_RANGE = new Range(MIN.value, MAX.value);
    /** the pH values a spectrum may be given */
    public static final Range VALID_RANGE = FULL_RANGE;
    /** the pH range a new compound is made for */
    public static final Range DEFAULT_RANGE = new Range(6.0, 8.0);
    /** the pH range a compound may represent */
    public static final Range DEFAULT_REPRESENTATION = FULL_RANGE;

    private final double value;

    public PH(final double value)
    {
        this.value = value;
    }

    /** @return the pH parsed from the text; UNKNOWN for null or blank text and for NaN, as UNKNOWN is written */
    public static PH parse(final String text) throws NumberFormatException
    {
        if (text == null || text.isBlank())
            return UNKNOWN;
        final double v = Double.parseDouble(text.trim());
        if (Double.isNaN(v))
            return UNKNOWN;
        if (!PropertyValidator.isValid(v))
            throw new NumberFormatException("pH out of range: " + text);
        return new PH(v);
    }

    public double getValue()
    {
        return value;
    }

    /** Same as {@link #getValue()}. */
    public double getPh()
    {
        return value;
    }

    private boolean isUnknown()
    {
        return Double.isNaN(value);
    }

    /** @return the pH with two decimals, or "Unknown" */
    public String getLabel()
    {
        return isUnknown() ? "Unknown" : new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    @Override
    public int compareTo(final PH o)
    {
        return Double.compare(value, o.value);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof PH && Double.compare(value, ((PH) o).value) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }

    @Override
    public String toString()
    {
        return getLabel();
    }

    /** Checks pH values entered as numbers. */
    public static final class PropertyValidator
    {
        private PropertyValidator()
        {
        }

        public static boolean isValid(final Double ph)
        {
            return ph != null && ph >= MIN.value && ph <= MAX.value;
        }
    }
}
