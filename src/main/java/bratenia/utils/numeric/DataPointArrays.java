package bratenia.utils.numeric;

import bratenia.utils.math.DataPoint;

/** Whole-array operations on complex point arrays. */
public final class DataPointArrays
{
    private DataPointArrays()
    {
    }

    /** Scales the points in place so that the largest magnitude is 1; all-zero arrays stay. */
    public static void normalize(final DataPoint[] points)
    {
        double max = 0.0;
        for (final DataPoint p : points)
        {
            max = Math.max(max, Math.hypot(p.getReal(), p.getImaginary()));
        }
        if (max > 0.0)
        {
            for (int i = 0; i < points.length; i++)
            {
                points[i] = new DataPoint(points[i].getReal() / max, points[i].getImaginary() / max);
            }
        }
    }
}
