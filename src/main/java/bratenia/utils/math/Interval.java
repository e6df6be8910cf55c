package bratenia.utils.math;

import bratenia.utils.range.Bounds2;

/** A closed numeric interval; the value type of range fields. */
public interface Interval extends Bounds2
{
}
