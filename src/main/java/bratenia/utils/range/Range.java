package bratenia.utils.range;

import bratenia.utils.math.Interval;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A closed interval of doubles. Start and end keep the order they were given in (a ppm axis runs
 * from high to low); min/lower and max/upper are the smaller and the larger end. The type parameter
 * only documents the kind of value the range stands for; the ends are always held as doubles.
 */
public class Range<T extends Number> implements Interval, Comparable<Range>
{
    /** The range of no values; its ends are NaN. */
    public static final Range EMPTY = new Range(Double.NaN, Double.NaN);
    /** The range of all values: no restriction. */
    public static final Range UNBOUNDED = new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    public static final Range ALL = UNBOUNDED;
    public static final Range FULL = UNBOUNDED;
    public static final Range DEFAULT = UNBOUNDED;

    private final double start;
    private final double end;

    public Range(final double start, final double end)
    {
        this.start = start;
        this.end = end;
    }

    @Override
    public Double getStart()
    {
        return start;
    }

    @Override
    public Double getEnd()
    {
        return end;
    }

    @Override
    public Range toRange()
    {
        return this;
    }

    /** The first end, as given: the left end of an axis drawn from start to end. */
    public double getLeft()
    {
        return start;
    }

    public double getRight()
    {
        return end;
    }

    private double lo()
    {
        return Math.min(start, end);
    }

    private double hi()
    {
        return Math.max(start, end);
    }

    /** The smaller end (boxed, as the callers take it either way). */
    public Double getMin()
    {
        return lo();
    }

    /** The larger end. */
    public Double getMax()
    {
        return hi();
    }

    public Double getLower() { return lo(); }
    public Double getLow() { return lo(); }
    public Double getLowerBound() { return lo(); }
    public Double lower() { return lo(); }
    public Double lowerBound() { return lo(); }
    public Double getUpper() { return hi(); }
    public Double getHigh() { return hi(); }
    public Double upper() { return hi(); }
    public Double upperBound() { return hi(); }

    /** max - min; 0 for EMPTY. */
    public double getLength()
    {
        return isEmpty() ? 0.0 : hi() - lo();
    }

    public double getWidth() { return getLength(); }
    public double width() { return getLength(); }
    public double getSpread() { return getLength(); }
    public double getSpan() { return getLength(); }

    /** The width computed in decimal, free of binary rounding of the ends. */
    public BigDecimal getWidthDecimal()
    {
        return new BigDecimal(Double.toString(hi())).subtract(new BigDecimal(Double.toString(lo())));
    }

    public double getCenter()
    {
        return (start + end) / 2.0;
    }

    /** A step of 1, 2 or 5 times a power of ten that cuts the range into at most about ten parts. */
    public double getTickUnit()
    {
        final double raw = getLength() / 10.0;
        if (!(raw > 0.0) || Double.isInfinite(raw))
        {
            return 1.0;
        }
        final double magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)));
        final double ratio = raw / magnitude;
        return magnitude * (ratio <= 1.0 ? 1.0 : ratio <= 2.0 ? 2.0 : ratio <= 5.0 ? 5.0 : 10.0);
    }

    /** Rounds the value to the decimal place a thousandth of the width needs. */
    public double round(final double value)
    {
        final double width = getLength();
        if (!(width > 0.0) || Double.isInfinite(width))
        {
            return value;
        }
        final int digits = (int) -Math.floor(Math.log10(width / 1000.0));
        return new BigDecimal(value).setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** The whole indices the range touches, widened outward: 2.3..5.7 gives 2..6. */
    public IntRange getIndexRange()
    {
        return new IntRange((int) Math.floor(lo()), (int) Math.ceil(hi()));
    }

    public LongRange toLongRange()
    {
        return new LongRange(Math.round(start), Math.round(end));
    }

    public boolean isEmpty()
    {
        return Double.isNaN(start) || Double.isNaN(end);
    }

    public boolean isInvalid()
    {
        return isEmpty();
    }

    public boolean isPoint()
    {
        return start == end;
    }

    /** Both ends finite. */
    public boolean isBounded()
    {
        return !isEmpty() && !Double.isInfinite(start) && !Double.isInfinite(end);
    }

    /** An end at its limit (Expression.LOWER_LIMIT, UPPER_LIMIT): no window, as a cleared transform window has. */
    public boolean isLimited() { return isUnbounded(); }

    /** An end at infinity. */
    public boolean isUnbounded()
    {
        return Double.isInfinite(start) || Double.isInfinite(end);
    }

    public boolean isInfinite() { return isUnbounded(); }

    public boolean contains(final double value)
    {
        return value >= lo() && value <= hi();
    }

    public boolean containsValue(final double value) { return contains(value); }

    public boolean contains(final Bounds2 other)
    {
        return containsWithin(other, 0.0);
    }

    /** True when the other range lies inside this one widened by tolerance at each end. */
    public boolean containsWithin(final Bounds2 other, final double tolerance)
    {
        final Range r = other.toRange();
        return !isEmpty() && !r.isEmpty() && r.lo() >= lo() - tolerance && r.hi() <= hi() + tolerance;
    }

    public boolean isWithin(final Bounds2 other)
    {
        return other.toRange().contains(this);
    }

    public boolean overlaps(final Bounds2 other)
    {
        return overlapsWithin(other, 0.0);
    }

    public boolean intersects(final Bounds2 other) { return overlaps(other); }

    /** True when the ranges share a value or come within tolerance of each other. */
    public boolean overlapsWithin(final Bounds2 other, final double tolerance)
    {
        final Range r = other.toRange();
        return !isEmpty() && !r.isEmpty() && r.lo() <= hi() + tolerance && r.hi() >= lo() - tolerance;
    }

    public boolean approximatelyEquals(final Range other, final double tolerance)
    {
        return other != null && Math.abs(start - other.start) <= tolerance && Math.abs(end - other.end) <= tolerance;
    }

    /** The value limited to the range. */
    public Double clamp(final double value)
    {
        return Math.max(lo(), Math.min(hi(), value));
    }

    /** The value limited to the range (a position within its frame). */
    public double fractionOf(final double value) { return clamp(value); }

    /** The lower or upper bound, whichever is closer to the value. */
    public double nearestBound(final double value)
    {
        return Math.abs(value - lo()) <= Math.abs(value - hi()) ? lo() : hi();
    }

    /** The start or end, whichever is closer to the value. */
    public double nearestEnd(final double value)
    {
        return Math.abs(value - start) <= Math.abs(value - end) ? start : end;
    }

    /** The range with lowerDelta added to its lower and upperDelta to its upper bound. */
    public Range<T> expand(final double lowerDelta, final double upperDelta)
    {
        return new Range<>(lo() + lowerDelta, hi() + upperDelta);
    }

    /** The region a region overlay draws for this range: its bounds moved out by the two margins. */
    public Range<T> toRegion(final double lowerMargin, final double upperMargin)
    {
        return expand(lowerMargin, upperMargin);
    }

    public Range<T> offset(final double lowerDelta, final double upperDelta)
    {
        return expand(lowerDelta, upperDelta);
    }

    public Range<T> copy()
    {
        return new Range<>(start, end);
    }

    /** The smallest range holding both; EMPTY sides are ignored. */
    public Range<T> union(final Range other)
    {
        if (other == null || other.isEmpty())
        {
            return this;
        }
        if (isEmpty())
        {
            return new Range<>(other.start, other.end);
        }
        return new Range<>(Math.min(lo(), other.lo()), Math.max(hi(), other.hi()));
    }

    /** The values in both, or EMPTY. */
    public Range<T> intersect(final Range other)
    {
        if (other == null || !overlaps(other))
        {
            return EMPTY;
        }
        return new Range<>(Math.max(lo(), other.lo()), Math.min(hi(), other.hi()));
    }

    public Range<T> intersection(final Range other) { return intersect(other); }

    public int compareLower(final Range other)
    {
        return Double.compare(lo(), other.lo());
    }

    /** Negative when this range reaches below the other, positive when it reaches above, else 0. */
    public int compareOverlap(final Range other)
    {
        final int lower = Double.compare(lo(), other.lo());
        return lower != 0 ? lower : Double.compare(hi(), other.hi());
    }

    /** The smallest range holding every range of the list, or null for an empty list. */
    public static Range hull(final List<? extends Bounds2> ranges)
    {
        return span(ranges.iterator());
    }

    public static Range union(final List<? extends Bounds2> ranges)
    {
        return hull(ranges);
    }

    /** The smallest range holding every element (Bounds2) of the iterator, or null when none. */
    public static Range span(final Iterator<?> ranges)
    {
        Range result = null;
        while (ranges.hasNext())
        {
            final Range next = ((Bounds2) ranges.next()).toRange();
            result = result == null ? next : result.union(next);
        }
        return result;
    }

    /** Merges the ranges into disjoint ranges, sorted by lower bound. */
    public static Collection<Range> union(final Iterator<? extends Bounds2> ranges)
    {
        final List<Range> sorted = new ArrayList<>();
        ranges.forEachRemaining(r -> sorted.add(r.toRange()));
        sorted.removeIf(Range::isEmpty);
        sorted.sort(Range::compareLower);
        final List<Range> merged = new ArrayList<>();
        for (final Range r : sorted)
        {
            final int last = merged.size() - 1;
            if (last >= 0 && merged.get(last).overlaps(r))
            {
                merged.set(last, merged.get(last).union(r));
            }
            else
            {
                merged.add(r);
            }
        }
        return merged;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (!(other instanceof Range))
        {
            return false;
        }
        final Range r = (Range) other;
        return Double.compare(start, r.start) == 0 && Double.compare(end, r.end) == 0;
    }

    /**
     * Orders ranges by their smaller end, then their larger end, so sorted sets of ranges run from
     * left to right; a range and its reverse are told apart by the end given first.
     */
    @Override
    public int compareTo(final Range other)
    {
        int c = Double.compare(lo(), other.lo());
        if (c == 0)
        {
            c = Double.compare(hi(), other.hi());
        }
        if (c == 0)
        {
            c = Double.compare(start, other.start);
        }
        return c;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(start, end);
    }

    @Override
    public String toString()
    {
        return "[" + start + ", " + end + "]";
    }
}
