/*
 * Checks Smoother.smoothDerivative, whose last argument is the derivative order (0, 1 or 2). On a
 * parabola the derivatives must be exact at every point, including the ends. On a noisy peak the
 * smoothed values must follow the clean curve and keep the peak.
 */
package bratenia.ccma.fitting;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SmootherTest {
    @Test
    void derivativesOfAPolynomialAreExactEverywhereIncludingTheEnds() {
        double[] y = new double[30];
        for (int i = 0; i < y.length; i++) {
            y[i] = 0.5 * i * i - 3.0 * i + 2.0;
        }
        double[] second = Smoother.smoothDerivative(y, 5, 3, 2);
        double[] first = Smoother.smoothDerivative(y, 5, 3, 1);
        for (int i = 0; i < y.length; i++) {
            assertEquals(1.0, second[i], 1e-9);
            // y = 0.5i² − 3i + 2 gives y' = i − 3 and y'' = 1.
            assertEquals(i - 3.0, first[i], 1e-9);
        }
    }

    @Test
    void smoothingTakesOutNoiseButKeepsAPeak() {
        double[] clean = new double[41];
        double[] y = new double[41];
        for (int i = 0; i < y.length; i++) {
            clean[i] = 100.0 * 144.0 / (144.0 + 4.0 * (i - 20) * (i - 20));
            // The noise alternates +1 and −1 from point to point.
            y[i] = clean[i] + ((i % 2 == 0) ? 1.0 : -1.0);
        }
        double[] s = Smoother.smoothDerivative(y, 4, 3, 0);
        double error = 0.0;
        // Points 5 to 35 are summed, 31 in all, and their mean error must stay under 0.5.
        for (int i = 5; i < 36; i++) {
            error += Math.abs(s[i] - clean[i]);
        }
        assertTrue(error / 31 < 0.5);
        assertEquals(100.0, s[20], 3.0);
        // The second derivative at the top of a peak is negative.
        assertTrue(Smoother.smoothDerivative(y, 4, 3, 2)[20] < 0.0);
    }
}
