package bratenia.utils.range;

import bratenia.utils.math.Interval;

/** An interval with whole-number ends, such as a span of times. */
public interface Bounds extends Interval
{
}
