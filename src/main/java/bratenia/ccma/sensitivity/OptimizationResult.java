/*
 * Holds the fitted curve and the two window edges of each cluster in parallel lists indexed by
 * cluster, plus optional offsets per cluster. Curves are added first; snap then fixes the offsets,
 * and from that point add is refused, so the offsets stay aligned with the lists. The getters
 * return the stored expressions shifted by their cluster's offset, and unsnap drops the offsets.
 */
package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.units.PH;
import bratenia.utils.expr.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The pH curves found for the clusters of a compound. Snapping shifts each curve (and its window
 * edges) so that at the spectrum's pH it passes through the cluster's current position.
 */
public final class OptimizationResult {
    private final int seriesCount;
    private final List<Expression> curves = Lists.newArrayList();
    private final List<Expression> upperCurves = Lists.newArrayList();
    private final List<Expression> lowerCurves = Lists.newArrayList();
    private double[] offsets = null;

    OptimizationResult(int seriesCount) {
        this.seriesCount = seriesCount;
    }

    int getSeriesCount() {
        return seriesCount;
    }

    void add(Expression curve, Expression upper, Expression lower) {
        Preconditions.checkState(offsets == null, "cannot add to a snapped result");
        curves.add(curve);
        upperCurves.add(upper);
        lowerCurves.add(lower);
    }

    public int size() {
        return curves.size();
    }

    public Expression getCurve(int index) {
        return shifted(curves.get(index), index);
    }

    public Expression getUpperCurve(int index) {
        return shifted(upperCurves.get(index), index);
    }

    public Expression getLowerCurve(int index) {
        return shifted(lowerCurves.get(index), index);
    }

    boolean isSnapped() {
        return offsets != null;
    }

    /** Shifts each curve to meet its cluster's position at the given pH. */
    void snap(Compound peaks, PH ph) {
        Preconditions.checkArgument(peaks.getClusterCount() == size());
        double[] snapped = new double[size()];
        for (int i = 0; i < size(); i++) {
            double at = PeakRow.evaluate(curves.get(i), peaks.getVariables(), ph.getValue());
            // A curve with no value at the pH gets offset 0 and stays as fitted; otherwise a
            // position of 3.40 against a curve value of 3.25 gives an offset of 0.15.
            snapped[i] = Double.isNaN(at) ? 0.0 : peaks.getPosition(i) - at;
        }
        offsets = snapped;
    }

    void unsnap() {
        offsets = null;
    }

    private Expression shifted(Expression curve, int index) {
        // Each call parses a new expression, for example "(text) + 0.15"; all three curves of a
        // cluster share that cluster's offset.
        return offsets == null || offsets[index] == 0.0 || curve == null ? curve
                : Expression.parse("(" + curve.getText() + ") + " + offsets[index]);
    }
}
