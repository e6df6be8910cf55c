package bratenia.ccma.core.view.chart.shapes;

import com.google.common.base.Preconditions;

/**
 * The curve of a {@link CRangeLine} that a drag is measured against.
 */
public final class RangeCurve {

    private final CRangeLine line;

    public RangeCurve(CRangeLine line) {
        this.line = Preconditions.checkNotNull(line);
    }

    public CRangeLine getLine() {
        return line;
    }

    /** @return the height of the curve at x, NaN where x is not a number */
    public double valueAt(double x) {
        return line.valueAt(x);
    }

    public double getHeight() {
        return line.getHeight();
    }
}
