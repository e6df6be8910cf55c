package bratenia.utils.range;

import java.util.Objects;

/** A span of long values, both ends included, used for time spans in milliseconds. */
public final class LongRange implements DateRange
{
    /** The range of no times: its ends are the extreme long values in reverse. */
    public static final LongRange EMPTY = new LongRange(Long.MAX_VALUE, Long.MIN_VALUE);

    private final long start;
    private final long end;

    public LongRange(final long start, final long end)
    {
        this.start = start;
        this.end = end;
    }

    @Override
    public Long getStart()
    {
        return start;
    }

    @Override
    public Long getEnd()
    {
        return end;
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof LongRange && ((LongRange) other).start == start && ((LongRange) other).end == end;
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
