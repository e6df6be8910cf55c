package bratenia.utils.range;

/** Two ends of a numeric span: the common view of Range, IntRange and LongRange. */
public interface Bounds2
{
    Number getStart();

    Number getEnd();

    /** The span as a double Range. */
    default Range toRange()
    {
        return new Range(getStart().doubleValue(), getEnd().doubleValue());
    }

    /** The smallest range holding both; a null argument gives the other. */
    static Range union(final Range a, final Range b)
    {
        return a == null ? b : b == null ? a : a.union(b);
    }

    /** The indices in both, or null when one is null. */
    static IntRange intersect(final IntRange a, final IntRange b)
    {
        return a == null || b == null ? null : a.intersect(b);
    }
}
