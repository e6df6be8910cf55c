package bratenia.utils.ranges;

import bratenia.utils.range.Range;

/** A Range of doubles under the name the CSI editor uses. */
public class DoubleRange extends Range<Double>
{
    public DoubleRange(final double start, final double end)
    {
        super(start, end);
    }

    @Override
    public DoubleRange intersect(final Range other)
    {
        final Range<Double> r = super.intersect(other);
        return new DoubleRange(r.getStart(), r.getEnd());
    }
}
