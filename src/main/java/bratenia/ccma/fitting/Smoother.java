package bratenia.ccma.fitting;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Savitzky-Golay smoothing: each point is replaced by the value, or a derivative, of the polynomial
 * fitted by least squares to the points around it. Near the ends the window is shifted inwards.
 */
final class Smoother
{
    private Smoother()
    {
    }

    /**
     * @param y the data
     * @param halfWidth points on each side of the centre of the window
     * @param order the degree of the fitted polynomial
     * @param derivative 0 for the smoothed values, 1 for the first derivative, ...
     * @return the smoothed derivative at every point, per point step
     */
    static double[] smoothDerivative(final double[] y, final int halfWidth, final int order, final int derivative)
    {
        final int n = y.length;
        final double[] result = new double[n];
        final int window = Math.min(n, 2 * Math.max(halfWidth, 1) + 1);
        final int degree = Math.min(order, window - 1);
        if (n == 0 || derivative > degree)
        {
            return result;
        }
        double factorial = 1.0;
        for (int k = 2; k <= derivative; k++)
        {
            factorial *= k;
        }
        final double[][] coefficients = new double[window][];
        for (int i = 0; i < n; i++)
        {
            final int start = Math.max(0, Math.min(i - window / 2, n - window));
            final int offset = i - start;
            if (coefficients[offset] == null)
            {
                coefficients[offset] = weights(window, degree, derivative, offset, factorial);
            }
            double sum = 0.0;
            for (int k = 0; k < window; k++)
            {
                sum += coefficients[offset][k] * y[start + k];
            }
            result[i] = sum;
        }
        return result;
    }

    /** The weights of the window's points that give the derivative at the offset. */
    private static double[] weights(final int window, final int degree, final int derivative, final int offset,
        final double factorial)
    {
        final RealMatrix vandermonde = new Array2DRowRealMatrix(window, degree + 1);
        for (int k = 0; k < window; k++)
        {
            double power = 1.0;
            for (int j = 0; j <= degree; j++)
            {
                vandermonde.setEntry(k, j, power);
                power *= k - offset;
            }
        }
        final double[] w = new double[window];
        final QRDecomposition qr = new QRDecomposition(vandermonde);
        for (int k = 0; k < window; k++)
        {
            final ArrayRealVector unit = new ArrayRealVector(window);
            unit.setEntry(k, 1.0);
            w[k] = factorial * qr.getSolver().solve(unit).getEntry(derivative);
        }
        return w;
    }
}
