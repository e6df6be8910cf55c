package bratenia.ccma.core.graph.view.data;

import bratenia.ccma.workload.Curve;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * The part of a drawn curve that lies within an x span (in points), usually the visible part of a
 * line. Queries outside the span are clamped to it, so a cluster that reaches past the visible edge
 * is measured only over what is shown.
 */
public final class SpectrumSegment implements Curve {
    private final Curve curve;
    private final double start;
    private final double end;

    /**
     * @param curve the whole curve
     * @param domain the x span of the segment; {@link Range#ALL} or an unbounded range keeps the whole curve
     */
    public SpectrumSegment(final Curve curve, final Range domain) {
        Preconditions.checkNotNull(curve);
        Preconditions.checkNotNull(domain);
        this.curve = curve;
        final double lo = domain.getMin();
        final double hi = domain.getMax();
        Preconditions.checkArgument(!Double.isNaN(lo) && !Double.isNaN(hi), "empty segment domain %s", domain);
        this.start = lo;
        this.end = hi;
    }

    /** The lowest x of the segment. */
    public double getStart() {
        return start;
    }

    /** The highest x of the segment. */
    public double getEnd() {
        return end;
    }

    /** Whether x lies within the segment's span. */
    public boolean contains(final double x) {
        return x >= start && x <= end;
    }

    @Override
    public double evaluate(final double x) {
        return curve.evaluate(clamp(x));
    }

    /**
     * Writes the two extreme points of the curve between from and to, both clamped to the segment,
     * into x and y. When the span lies wholly outside the segment, the curve's value at the nearest
     * segment edge is written for both points.
     */
    @Override
    public void findExtrema(final double from, final double to, final double[] x, final double[] y) {
        Preconditions.checkArgument(x.length >= 2 && y.length >= 2);
        final double a = clamp(Math.min(from, to));
        final double b = clamp(Math.max(from, to));
        if (a == b) {
            x[0] = a;
            x[1] = a;
            y[0] = curve.evaluate(a);
            y[1] = y[0];
        } else {
            curve.findExtrema(a, b, x, y);
        }
    }

    @Override
    public boolean isEmpty() {
        return curve.isEmpty();
    }

    private double clamp(final double x) {
        return Math.max(start, Math.min(end, x));
    }
}
