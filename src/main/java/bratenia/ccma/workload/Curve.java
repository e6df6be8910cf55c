package bratenia.ccma.workload;

/**
 * A line that can be drawn: a value for each x, and the lowest and highest points over a span of x
 * so that it can be drawn one pixel column at a time.
 */
public interface Curve
{
    /** @return the value at x */
    double evaluate(double x);

    /**
     * Writes the two extreme points of the curve between start and end into x and y (two entries
     * each), ordered by x.
     */
    void findExtrema(double start, double end, double[] x, double[] y);

    /** @return true if the curve has no data */
    boolean isEmpty();

    default double valueAt(final double x)
    {
        return evaluate(x);
    }

    default double valueAt(final int x)
    {
        return evaluate(x);
    }

    /** @return the curve's value at x, its distance from the zero line */
    default double distanceTo(final double x)
    {
        return evaluate(x);
    }

    default void fillExtrema(final double start, final double end, final double[] x, final double[] y)
    {
        findExtrema(start, end, x, y);
    }

    default void computeExtents(final double start, final double end, final double[] x, final double[] y)
    {
        findExtrema(start, end, x, y);
    }

    /** Writes start and end into x and the curve's values there into y. */
    default void getIntersections(final double start, final double end, final double[] x, final double[] y)
    {
        x[0] = start;
        x[1] = end;
        y[0] = evaluate(start);
        y[1] = evaluate(end);
    }
}
