package bratenia.ccma.customizer.fitting.phc;

import bratenia.utils.expr.Expression;

/**
 * The pH curves fitted to the positions of a compound's clusters: for each, the curve of its
 * position and the curves of the edges of its transform window, as expressions of {@code ph}.
 */
public interface PhcResult {

    /** The number of fitted curves. */
    int size();

    /** The number of data series the curves were fitted to. */
    default int getSeriesCount() {
        return size();
    }

    Expression getCurve(int index);

    Expression getUpperCurve(int index);

    Expression getLowerCurve(int index);
}
