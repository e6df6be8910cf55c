package bratenia.ccma.workload;

/** Helpers for curves given by their values at the points of a spectrum. */
final class Curves
{
    private Curves()
    {
    }

    /**
     * Finds the lowest and highest value at the ends and the whole points between start and end,
     * and writes them into x and y ordered by x.
     */
    static void scanExtrema(final Curve curve, final double start, final double end, final double[] x, final double[] y)
    {
        double lowX = start, lowY = curve.evaluate(start), highX = start, highY = lowY;
        for (double p = Math.ceil(start); p <= end + 1e-9; p = p + 1.0)
        {
            final double px = Math.min(p, end);
            final double v = curve.evaluate(px);
            if (v < lowY) { lowY = v; lowX = px; }
            if (v > highY) { highY = v; highX = px; }
        }
        final double endY = curve.evaluate(end);
        if (endY < lowY) { lowY = endY; lowX = end; }
        if (endY > highY) { highY = endY; highX = end; }
        x[0] = Math.min(lowX, highX);
        x[1] = Math.max(lowX, highX);
        y[0] = x[0] == lowX ? lowY : highY;
        y[1] = x[0] == lowX ? highY : lowY;
    }
}
