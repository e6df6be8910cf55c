/*
 * Sorts the points by x once in the constructor, then answers each query by binary search over the
 * sorted x values, clamping outside the ends and interpolating linearly between the two
 * neighbours.
 */
package bratenia.utils.numeric;

import java.util.Arrays;

/**
 * Piecewise linear interpolation through points (x[i], y[i]); outside the points the value of
 * the nearest end point holds. The points may come in any order.
 */
public final class Interpolator
{
    private final double[] xs;
    private final double[] ys;

    public Interpolator(final double[] x, final double[] y)
    {
        if (x.length != y.length || x.length == 0)
        {
            throw new IllegalArgumentException("need as many x as y values, at least one");
        }
        final Integer[] order = new Integer[x.length];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        // Indices are sorted, not values, so each y stays paired with its x; boxed Integer is
        // needed for a comparator.
        Arrays.sort(order, (a, b) -> Double.compare(x[a], x[b]));
        xs = new double[x.length];
        ys = new double[y.length];
        for (int i = 0; i < order.length; i++)
        {
            xs[i] = x[order[i]];
            ys[i] = y[order[i]];
        }
    }

    public double interpolate(final double x)
    {
        final int last = xs.length - 1;
        if (x <= xs[0])
        {
            return ys[0];
        }
        if (x >= xs[last])
        {
            return ys[last];
        }
        // The earlier end checks keep lo at 0 or above and hi at last or below; on a miss xs[lo] <
        // x < xs[hi], so the divisor below is never zero. With xs {0, 10}, ys {0, 5} and x = 4:
        // search gives -2, hi = 1, lo = 0, t = 0.4, result 2.
        int hi = Arrays.binarySearch(xs, x);
        if (hi >= 0)
        {
            return ys[hi];
        }
        hi = -hi - 1;
        final int lo = hi - 1;
        final double t = (x - xs[lo]) / (xs[hi] - xs[lo]);
        return ys[lo] + t * (ys[hi] - ys[lo]);
    }
}
