package bratenia.ccma.core.units;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * What a numeric field accepts: the allowed range, the number type and how many fraction digits
 * are shown. Immutable.
 */
public final class ExpressionValue
{
    private final Number min;
    private final Number max;
    private final int minDigits;
    private final int maxDigits;
    private final Class<? extends Number> valueClass;

    private ExpressionValue(final Number min, final Number max, final int minDigits, final int maxDigits,
        final Class<? extends Number> valueClass)
    {
        if (min.doubleValue() > max.doubleValue() || minDigits > maxDigits)
            throw new IllegalArgumentException("bad range " + min + ".." + max + " digits " + minDigits + ".." + maxDigits);
        this.min = min;
        this.max = max;
        this.minDigits = minDigits;
        this.maxDigits = maxDigits;
        this.valueClass = valueClass;
    }

    /** decimal values from min to max, shown with minDigits to maxDigits fraction digits */
    public static ExpressionValue of(final double min, final double max, final int minDigits, final int maxDigits)
    {
        return new ExpressionValue(min, max, minDigits, maxDigits, Double.class);
    }

    public static ExpressionValue create(final double min, final double max, final int minDigits, final int maxDigits)
    {
        return of(min, max, minDigits, maxDigits);
    }

    public static ExpressionValue forDecimals(final double min, final double max, final int minDigits, final int maxDigits)
    {
        return of(min, max, minDigits, maxDigits);
    }

    public static ExpressionValue decimalRange(final double min, final double max, final int minDigits, final int maxDigits)
    {
        return of(min, max, minDigits, maxDigits);
    }

    public static ExpressionValue bounded(final double min, final double max, final int minDigits, final int maxDigits)
    {
        return of(min, max, minDigits, maxDigits);
    }

    /**
     * decimal values from min to max, shown with up to maxDigits fraction digits; the step is the
     * smallest change entered, so no fraction digits are required
     */
    public static ExpressionValue of(final double step, final double min, final Number max, final int maxDigits)
    {
        if (!(step > 0))
            throw new IllegalArgumentException("bad step " + step);
        return new ExpressionValue(min, max.doubleValue(), 0, maxDigits, Double.class);
    }

    /** the given range, with the type and digits of the template */
    public static ExpressionValue of(final double min, final double max, final ExpressionValue template)
    {
        return new ExpressionValue(min, max, template.minDigits, template.maxDigits, template.valueClass);
    }

    /** whole numbers (long) from min to max */
    public static ExpressionValue of(final long min, final long max)
    {
        return new ExpressionValue(min, max, 0, 0, Long.class);
    }

    /** whole numbers (int) from min to max */
    public static ExpressionValue forIntegers(final int min, final int max)
    {
        return new ExpressionValue(min, max, 0, 0, Integer.class);
    }

    public static ExpressionValue integerRange(final int min, final int max)
    {
        return forIntegers(min, max);
    }

    public static ExpressionValue range(final int min, final int max)
    {
        return forIntegers(min, max);
    }

    public Number getMin() { return min; }

    public Number getMax() { return max; }

    public Number getLowerBound() { return min; }

    public Number getUpperBound() { return max; }

    public int getMinDigits() { return minDigits; }

    public int getMaxDigits() { return maxDigits; }

    public Class<? extends Number> getValueClass() { return valueClass; }

    /** @return a new format for values of this kind; callers may change it */
    public NumberFormat getFormat()
    {
        final DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        f.setGroupingUsed(false);
        f.setMinimumFractionDigits(minDigits);
        f.setMaximumFractionDigits(maxDigits);
        f.setParseIntegerOnly(valueClass == Integer.class || valueClass == Long.class);
        return f;
    }

    public NumberFormat getNumberFormat()
    {
        return getFormat();
    }

    public NumberFormat createFormat()
    {
        return getFormat();
    }

    public NumberFormat newFormat()
    {
        return getFormat();
    }

    public Format toFormat()
    {
        return getFormat();
    }

    public NumberFormat get() { return getFormat(); }

    public NumberFormat create() { return getFormat(); }

    public Number getMinimum() { return min; }

    public Number getMaximum() { return max; }

    /** The number of decimals shown at least. */
    public int getDecimals() { return minDigits; }

    /** The number of decimals kept. */
    public int getDigits() { return maxDigits; }

    public int getPrecision() { return maxDigits; }

    public boolean contains(final double value)
    {
        return value >= min.doubleValue() && value <= max.doubleValue();
    }

    public double clamp(final double value)
    {
        return Math.max(min.doubleValue(), Math.min(max.doubleValue(), value));
    }

    public double bound(final double value) { return clamp(value); }

    public double validate(final double value) { return clamp(value); }

    /** The value rounded (half up) to the kept decimals. */
    public double round(final double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return java.math.BigDecimal.valueOf(value).setScale(maxDigits, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** True for a value within the limits; it is rounded where it is shown or stored. */
    public boolean isValid(final double value)
    {
        return contains(value);
    }

    /** The value brought within the limits and rounded. */
    public Double normalize(final double value)
    {
        return round(clamp(value));
    }

    /** The part of the range within the limits. */
    public bratenia.utils.range.Range sanitize(final bratenia.utils.range.Range range)
    {
        return new bratenia.utils.range.Range(clamp(range.getLower()), clamp(range.getUpper()));
    }

    @Override
    public String toString()
    {
        return "[" + min + ", " + max + "]";
    }
}
