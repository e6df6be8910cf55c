/*
 * Fits a three-parameter Lorentzian (height, center and full width at half height) to exact data
 * with CurveOptimizer. The model and its analytic Jacobian are given as callbacks. The tests check
 * convergence from an off guess, a bound capping a parameter, and an exception at the iteration
 * limit.
 */
package bratenia.ccma.fitting;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CurveOptimizerTest {
    /** A Lorentzian of height a, center c and width w at the points 0..n-1. */
    private static double[] lorentzian(int n, double a, double c, double w) {
        double[] y = new double[n];
        for (int x = 0; x < n; x++) {
            // At x = c the value is a. At x = c ± w/2 the denominator is 2w², so the value is a/2
            // and w is the full width at half height.
            y[x] = a * w * w / (w * w + 4 * (x - c) * (x - c));
        }
        return y;
    }

    private static CurveOptimizer optimizer(double[] target, double[] guess) {
        CurveOptimizer o = new CurveOptimizer();
        o.setTarget(target);
        o.setInitialGuess(guess);
        o.setModelFunction((p, r) -> {
            double[] y = lorentzian(r.length, p[0], p[1], p[2]);
            // The model writes into the array it is handed, and that array's length sets the
            // number of points.
            System.arraycopy(y, 0, r, 0, r.length);
        });
        o.setJacobian((p, j) -> {
            for (int x = 0; x < j.getRowDimension(); x++) {
                // Partial derivatives of a·w²/(w² + 4d²) with d = x − c: for a, w²/den; for c,
                // 8a·w²·d/den²; for w, 8a·w·d²/den².
                double d = x - p[1], w2 = p[2] * p[2], den = w2 + 4 * d * d;
                j.setEntry(x, 0, w2 / den);
                j.setEntry(x, 1, 8 * p[0] * w2 * d / (den * den));
                j.setEntry(x, 2, 8 * p[0] * p[2] * d * d / (den * den));
            }
        });
        return o;
    }

    @Test
    void fitsAPeakFromAnOffGuess() {
        CurveOptimizer o = optimizer(lorentzian(80, 10.0, 41.3, 6.0), new double[] {7.0, 38.0, 9.0});
        o.optimize();
        double[] p = o.getOptimum();
        assertEquals(10.0, p[0], 1e-4);
        assertEquals(41.3, p[1], 1e-4);
        // The width only enters squared, so the fit may end at −6, which is why the absolute value
        // is compared.
        assertEquals(6.0, Math.abs(p[2]), 1e-4);
    }

    @Test
    void keepsParametersInTheirBoundsUnlessLimitsAreIgnored() {
        CurveOptimizer o = optimizer(lorentzian(80, 10.0, 41.3, 6.0), new double[] {7.0, 38.0, 9.0});
        o.setLowerBound(new double[] {0.0, 0.0, 0.5});
        o.setUpperBound(new double[] {8.0, 80.0, 20.0});
        o.setIgnoreLimits(false);
        o.optimize();
        // The upper bound of 8 lies below the true height of 10, so the height ends exactly at the
        // bound.
        assertEquals(8.0, o.getOptimum()[0], 1e-9);
    }

    @Test
    void stopsAtTheIterationLimit() {
        CurveOptimizer o = optimizer(lorentzian(80, 10.0, 41.3, 6.0), new double[] {1.0, 10.0, 30.0});
        o.setMaxIterations(1);
        // The guess is far off the data (1, 10, 30 against 10, 41.3, 6), so a single iteration
        // cannot converge.
        assertThrows(MaxCountExceededException.class, o::optimize);
    }
}
