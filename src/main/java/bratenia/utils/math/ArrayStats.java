package bratenia.utils.math;

import bratenia.utils.range.Range;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Statistics over double arrays and power-of-two sizes. Index spans given as two ends (range,
 * rangeOf, of) include both ends; spans for mean and standardDeviation are from-inclusive,
 * to-exclusive. Spans are clipped to the array.
 */
public final class ArrayStats
{
    private final double min;
    private final double max;
    private final double mean;

    private ArrayStats(final double[] values, final int from, final int toExclusive)
    {
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (int i = from; i < toExclusive; i++)
        {
            lo = Math.min(lo, values[i]);
            hi = Math.max(hi, values[i]);
        }
        this.min = lo;
        this.max = hi;
        this.mean = mean(values, from, toExclusive);
    }

    /** The statistics of values[first..last], both included. */
    public static ArrayStats of(final double[] values, final int first, final int last)
    {
        return new ArrayStats(values, Math.max(0, first), Math.min(values.length, last + 1));
    }

    /** max - min of the values. */
    public double sweep()
    {
        return max - min;
    }

    /** The mean of the values. */
    public double level()
    {
        return mean;
    }

    public static double mean(final double[] values)
    {
        return mean(values, 0, values.length);
    }

    /** The mean of values[from..to), NaN when the span is empty. */
    public static double mean(final double[] values, final int from, final int to)
    {
        final int a = Math.max(0, from);
        final int b = Math.min(values.length, to);
        double sum = 0.0;
        for (int i = a; i < b; i++)
        {
            sum += values[i];
        }
        return b > a ? sum / (b - a) : Double.NaN;
    }

    public static double standardDeviation(final double[] values)
    {
        return standardDeviation(values, 0, values.length);
    }

    /** The sample standard deviation of values[from..to); 0 for fewer than two values. */
    public static double standardDeviation(final double[] values, final int from, final int to)
    {
        final int a = Math.max(0, from);
        final int b = Math.min(values.length, to);
        if (b - a < 2)
        {
            return 0.0;
        }
        final double m = mean(values, a, b);
        double sum = 0.0;
        for (int i = a; i < b; i++)
        {
            sum += (values[i] - m) * (values[i] - m);
        }
        return Math.sqrt(sum / (b - a - 1));
    }

    /** The smallest and largest value, as a Range; EMPTY for no values. */
    public static Range range(final double[] values)
    {
        return rangeOf(values, 0, values.length - 1);
    }

    public static Range fullRange(final double[] values)
    {
        return range(values);
    }

    public static Range range(final double[] values, final Integer first, final Integer last)
    {
        return rangeOf(values, first, last);
    }

    /** The smallest and largest of values[first..last], both included; EMPTY for none. */
    public static Range rangeOf(final double[] values, final int first, final int last)
    {
        final ArrayStats stats = of(values, first, last);
        return stats.min > stats.max ? Range.EMPTY : new Range(stats.min, stats.max);
    }

    public static boolean isPowerOfTwo(final int n)
    {
        return n > 0 && (n & (n - 1)) == 0;
    }

    /** The smallest power of two not below n (1 for n up to 1). */
    public static int nextPowerOfTwo(final int n)
    {
        return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
    }

    public static long nextPowerOfTwo(final long n)
    {
        return n <= 1 ? 1 : Long.highestOneBit(n - 1) << 1;
    }

    public static int ceilingPowerOfTwo(final int n)
    {
        return nextPowerOfTwo(n);
    }

    /** The length a transform of n points is zero-filled to. */
    public static int paddedLength(final int n)
    {
        return nextPowerOfTwo(n);
    }

    /** The value rounded half up to the given number of decimals. */
    public static double round(final double value, final int digits)
    {
        return scale(value, digits, RoundingMode.HALF_UP);
    }

    public static double roundUp(final double value, final int digits)
    {
        return scale(value, digits, RoundingMode.CEILING);
    }

    public static double roundDown(final double value, final int digits)
    {
        return scale(value, digits, RoundingMode.FLOOR);
    }

    private static double scale(final double value, final int digits, final RoundingMode mode)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(digits, mode).doubleValue();
    }
}
