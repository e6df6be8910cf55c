/*
 * Builds a peak-based compound with one cluster holding one expression, centred at 3 ppm and 2
 * wide. The line drawn for it is checked on an axis created with 600 over -0.5 to 10 ppm. The
 * centre, converted from ppm to points, is compared with the points half the width away on each
 * side, where the line must reach exactly half its peak height.
 */
package bratenia.ccma.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The line of a compound as the graph and the Compound Builder draw it. */
class CompoundSelectionShapeTest {

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    @Test
    void aPeakIsAtHalfHeightHalfItsWidthFromItsCentre() {
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final Compound compound = new Compound();
        compound.setMethod(AnalysisMethod.PEAK_BASED);
        compound.addCluster();
        compound.insertExpression(0, 0, Expression.of(3.0), Expression.of(2.0), Expression.of(1.0)); // 3 ppm, 2 sw wide
        final CompoundSelectionShape line = new CompoundSelectionShape(compound, axis, null, false);
        final double center = axis.ppmToPts(3.0);
        final double halfWidth = axis.getHzWidth(); // half of 2 sw, in points
        // The tolerance is one billionth of the peak value, so the check is relative and holds
        // whatever absolute height the shape has.
        assertEquals(line.evaluate(center) / 2, line.evaluate(center + halfWidth), 1e-9 * line.evaluate(center));
        assertEquals(line.evaluate(center) / 2, line.evaluate(center - halfWidth), 1e-9 * line.evaluate(center));
    }
}
