/*
 * Fits pH titration curves with PhcFinder to two clusters sampled at eleven pH values, one moving
 * along a known PkaModel curve and one fixed at 1.25. The fitted expressions are then evaluated as
 * the dialog evaluates them.
 */
package bratenia.ccma.peaks.phc;

import bratenia.ccma.core.titration.PkaModel;
import bratenia.ccma.core.units.PH;
import bratenia.utils.expr.Expression;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** pH sensitivities: the titration curves fitted to cluster positions, as the dialog evaluates them. */
class PhcFinderTest {
    private static final PkaModel TRUE_CURVE = new PkaModel(new double[] {6.5, 2.0, 3.0});

    private static ClusterResult fit() {
        Map<PH, java.util.List<Double>> data = new LinkedHashMap<>();
        // pH 4.0 to 9.0 in steps of 0.5 gives 11 points; 0.5 is exact in binary, so the sum
        // reaches 9.0 exactly and that point is included.
        for (double ph = 4.0; ph <= 9.0; ph += 0.5)
            data.put(new PH(ph), Arrays.asList(TRUE_CURVE.evaluate(ph), 1.25));
        return PhcFinder.fitPhCurve(new PhDataSet(data), null, null);
    }

    private static double at(Expression e, double ph) throws Exception {
        // phdelta 0.5 and minxform 0.01 are the window the upper and lower curves are checked
        // against below.
        return e.evaluate(ImmutableMap.of("ph", ph, "phdelta", 0.5, "minxform", 0.01), true, true, true, true, true);
    }

    @Test
    void fitsEachClusterAndBoundsItsTransformWindow() throws Exception {
        ClusterResult result = fit();
        assertNotNull(result);
        assertEquals(2, result.size());
        for (double ph : new double[] {5.0, 6.5, 8.0}) {
            double center = at(result.getCurve(0), ph);
            assertEquals(TRUE_CURVE.evaluate(ph), center, 0.01);
            // The upper curve lies at least minxform above the centre and no more than 0.01 below
            // the true value at ph + phdelta; the lower curve mirrors this below the centre.
            assertTrue(at(result.getUpperCurve(0), ph) >= Math.max(center + 0.01, TRUE_CURVE.evaluate(ph + 0.5) - 0.01));
            assertTrue(at(result.getLowerCurve(0), ph) <= Math.min(center - 0.01, TRUE_CURVE.evaluate(ph - 0.5) + 0.01));
        }
        assertEquals(1.25, at(result.getCurve(1), 7.0), 0.01);
    }

    @Test
    void holdsTheCurveAtTheEdgeOfTheFittedPhRange() throws Exception {
        Expression curve = fit().getCurve(0);
        // Outside the fitted range of 4 to 9 the curve is flat: pH 12 gives the pH 9 value, and pH
        // 1 gives the pH 4 value.
        assertEquals(at(curve, 9.0), at(curve, 12.0), 1e-9);
        assertEquals(at(curve, 4.0), at(curve, 1.0), 1e-9);
    }
}
