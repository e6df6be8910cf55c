package bratenia.ccma.io.compound;

import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects one cluster of a V1 compound file: its transform bounds (ppm expressions, open ends
 * "-inf" and "inf") and its peaks.
 */
public class ClusterBuilder {
    private Expression lowerTransformBoundPpm;
    private Expression upperTransformBoundPpm;
    private final List<PeakBuilder> peaks = new ArrayList<>();

    private static Expression parse(String text) {
        final Expression e = Expression.parse(text);
        if (e == null || e.isEmpty()) {
            Log.log(" * bad transform bound: " + text);
        }
        return e;
    }

    public void setLowerTransformBoundPpm(String text) {
        lowerTransformBoundPpm = parse(text);
    }

    public void setUpperTransformBoundPpm(String text) {
        upperTransformBoundPpm = parse(text);
    }

    public void addPeak(PeakBuilder peak) {
        peaks.add(peak);
    }

    public Expression getLowerTransformBoundPpm() {
        return lowerTransformBoundPpm;
    }

    public Expression getUpperTransformBoundPpm() {
        return upperTransformBoundPpm;
    }

    public List<PeakBuilder> getPeaks() {
        return Collections.unmodifiableList(peaks);
    }

    /** @return true if both bounds were read, in order where both are numbers, and every peak is valid */
    public boolean isValid() {
        boolean valid = lowerTransformBoundPpm != null && upperTransformBoundPpm != null && !lowerTransformBoundPpm.isEmpty()
                && !upperTransformBoundPpm.isEmpty() && !(lowerTransformBoundPpm.getValue() > upperTransformBoundPpm.getValue());
        for (PeakBuilder peak : peaks) {
            valid &= peak.isValid();
        }
        return valid;
    }
}
