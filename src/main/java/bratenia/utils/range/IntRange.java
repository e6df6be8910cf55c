package bratenia.utils.range;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/** A span of int indices, both ends included; it is empty when end is below start. */
public final class IntRange implements Bounds2, Iterable<Integer>, Comparable<IntRange>
{
    private final int start;
    private final int end;

    public IntRange(final int start, final int end)
    {
        this.start = start;
        this.end = end;
    }

    @Override
    public Integer getStart()
    {
        return start;
    }

    @Override
    public Integer getEnd()
    {
        return end;
    }

    public int start() { return start; }
    public int end() { return end; }
    public int getFirst() { return start; }
    public int getLast() { return end; }
    public Integer getMin() { return start; }
    public Integer getMax() { return end; }
    public Integer getLower() { return start; }
    public Integer getUpper() { return end; }
    public int lower() { return start; }
    public int upper() { return end; }

    public boolean isEmpty()
    {
        return end < start;
    }

    public boolean isEmptyRange() { return isEmpty(); }

    /** Empty or a single index. */
    public boolean isDegenerate()
    {
        return end <= start;
    }

    /** An end at the extreme int value. */
    public boolean isUnboundedRange()
    {
        return start == Integer.MIN_VALUE || end == Integer.MAX_VALUE;
    }

    /** end - start: the distance between the ends. */
    public int width()
    {
        return end - start;
    }

    /** Number of indices, 0 when empty. */
    public int size()
    {
        return isEmpty() ? 0 : end - start + 1;
    }

    public int length() { return size(); }
    public int getLength() { return size(); }

    public boolean contains(final int index)
    {
        return index >= start && index <= end;
    }

    public boolean containsPoint(final int index) { return contains(index); }

    public boolean containsValue(final double value)
    {
        return value >= start && value <= end;
    }

    public int clamp(final int index)
    {
        return Math.max(start, Math.min(end, index));
    }

    public int clamp(final long value)
    {
        return (int) Math.max(start, Math.min(end, value));
    }

    /** Both ends moved: start by startDelta and end by endDelta. */
    public IntRange adjust(final int startDelta, final int endDelta)
    {
        return new IntRange(start + startDelta, end + endDelta);
    }

    public IntRange widen(final int startDelta, final int endDelta) { return adjust(startDelta, endDelta); }

    /** The ends in ascending order. */
    public IntRange normalized()
    {
        return start <= end ? this : new IntRange(end, start);
    }

    /** The indices in both; empty when they do not meet. */
    public IntRange intersect(final IntRange other)
    {
        return new IntRange(Math.max(start, other.start), Math.min(end, other.end));
    }

    /** The indices in this range that the double range touches. */
    public IntRange intersect(final Range other)
    {
        return intersect(other.getIndexRange());
    }

    public IntRange clipTo(final IntRange other) { return intersect(other); }

    /** True when the other span lies inside this one. */
    public boolean encloses(final Bounds2 other)
    {
        return other.getStart().doubleValue() >= start && other.getEnd().doubleValue() <= end;
    }

    public boolean overlaps(final Bounds2 other)
    {
        final double a = Math.min(other.getStart().doubleValue(), other.getEnd().doubleValue());
        final double b = Math.max(other.getStart().doubleValue(), other.getEnd().doubleValue());
        return !isEmpty() && a <= end && b >= start;
    }

    public boolean intersects(final Bounds2 other) { return overlaps(other); }

    /** The smallest range holding every range of the iterator, or null when it has none. */
    public static IntRange hull(final Iterator<IntRange> ranges)
    {
        IntRange result = null;
        while (ranges.hasNext())
        {
            final IntRange r = ranges.next();
            result = result == null ? r : new IntRange(Math.min(result.start, r.start), Math.max(result.end, r.end));
        }
        return result;
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return new Iterator<Integer>()
        {
            private int next = start;

            @Override
            public boolean hasNext()
            {
                return next <= end;
            }

            @Override
            public Integer next()
            {
                if (next > end)
                {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }

    /** Orders by start, then by end. */
    @Override
    public int compareTo(final IntRange other)
    {
        return start != other.start ? Integer.compare(start, other.start) : Integer.compare(end, other.end);
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof IntRange && ((IntRange) other).start == start && ((IntRange) other).end == end;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(start, end);
    }

    @Override
    public String toString()
    {
        return "[" + start + ".." + end + "]";
    }
}
