package bratenia.ccma.app.graph.view.workload;

import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.Curve;
import bratenia.utils.range.Range;

/** The curve of one drawn line minus another (the "sub line"), read from the two lines' curves. */
public final class DiffModel implements Curve {
    private final ExtremaPathRenderer subtractee;
    private final ExtremaPathRenderer subtractor;

    public DiffModel(ExtremaPathRenderer subtractee, ExtremaPathRenderer subtractor) {
        this.subtractee = subtractee;
        this.subtractor = subtractor;
    }

    private Curve minuend() { return subtractee.getExtrema(Range.ALL); }

    private Curve subtrahend() { return subtractor.getExtrema(Range.ALL); }

    @Override
    public double evaluate(double x) {
        return minuend().evaluate(x) - subtrahend().evaluate(x);
    }

    /**
     * The lowest and highest point of the difference in [start, end], in x order. They are looked
     * for at the interval's ends and at the extreme points of both lines, where the difference
     * changes most.
     */
    @Override
    public void findExtrema(double start, double end, double[] x, double[] y) {
        Curve a = minuend();
        Curve b = subtrahend();
        double[] ax = new double[2], ay = new double[2], bx = new double[2], by = new double[2];
        a.findExtrema(start, end, ax, ay);
        b.findExtrema(start, end, bx, by);
        double[] candidates = {start, end, ax[0], ax[1], bx[0], bx[1]};
        double minX = start, maxX = start;
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (double cx : candidates) {
            if (cx < start || cx > end || Double.isNaN(cx))
                continue;
            double cy = a.evaluate(cx) - b.evaluate(cx);
            if (cy < min) { min = cy; minX = cx; }
            if (cy > max) { max = cy; maxX = cx; }
        }
        if (minX <= maxX) {
            x[0] = minX; y[0] = min; x[1] = maxX; y[1] = max;
        } else {
            x[0] = maxX; y[0] = max; x[1] = minX; y[1] = min;
        }
    }

    /** Empty without the line subtracted from; with nothing to subtract the difference is that line. */
    @Override
    public boolean isEmpty() {
        return minuend().isEmpty();
    }
}
