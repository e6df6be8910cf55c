/*
 * Transforms a DataPoint array in place: forward and inverse both go through transform, which
 * copies the points into separate real and imaginary arrays, runs the radix-2 fft on them when the
 * length is a power of two and a direct O(n²) sum otherwise, then writes new DataPoint objects
 * back into the same slots. inverse then divides every point by the length. fft works on raw
 * double arrays and can be called directly when the data is already split.
 */
package bratenia.utils.fft;

import bratenia.utils.math.DataPoint;

/**
 * Discrete Fourier transforms of complex point arrays, in place. Power-of-two lengths use the
 * radix-2 FFT, other lengths a direct transform. The inverse divides by the length, so
 * inverse(forward(x)) gives x back.
 */
public final class DataPoints
{
    private DataPoints()
    {
    }

    public static void forward(final DataPoint[] points)
    {
        // A sign of -1 gives the kernel e^(-2πi·kt/n); inverse passes +1.
        transform(points, -1);
    }

    public static void inverse(final DataPoint[] points)
    {
        transform(points, 1);
        // transform leaves the inverse unscaled, so the 1/n factor is applied here; an empty array
        // skips the loop.
        final double n = points.length;
        for (int i = 0; i < points.length; i++)
        {
            points[i] = new DataPoint(points[i].getReal() / n, points[i].getImaginary() / n);
        }
    }

    private static void transform(final DataPoint[] points, final int sign)
    {
        final int n = points.length;
        final double[] re = new double[n];
        final double[] im = new double[n];
        for (int i = 0; i < n; i++)
        {
            re[i] = points[i].getReal();
            im[i] = points[i].getImaginary();
        }
        // Zero length fails this test and takes the direct branch, whose loops then do nothing.
        if (n > 0 && (n & (n - 1)) == 0)
        {
            fft(re, im, sign);
            for (int i = 0; i < n; i++)
            {
                points[i] = new DataPoint(re[i], im[i]);
            }
        }
        else
        {
            // One table of n twiddles serves every output k, because the needed angle index t·k is
            // reduced mod n.
            final double[] cos = new double[n];
            final double[] sin = new double[n];
            for (int i = 0; i < n; i++)
            {
                cos[i] = Math.cos(sign * 2.0 * Math.PI * i / n);
                sin[i] = Math.sin(sign * 2.0 * Math.PI * i / n);
            }
            for (int k = 0; k < n; k++)
            {
                double sr = 0.0;
                double si = 0.0;
                // a tracks t·k mod n by adding k each step, which avoids overflow in t·k; for n =
                // 3 and k = 2, a runs 0, 2, 1.
                for (int t = 0, a = 0; t < n; t++, a = (a + k) % n)
                {
                    sr += re[t] * cos[a] - im[t] * sin[a];
                    si += re[t] * sin[a] + im[t] * cos[a];
                }
                // Overwriting points[k] is harmless because every read comes from the re and im
                // copies.
                points[k] = new DataPoint(sr, si);
            }
        }
    }

    /** The radix-2 FFT of (re, im), in place; the length must be a power of two. @param sign -1 forward, 1 inverse (unscaled) */
    public static void fft(final double[] re, final double[] im, final int sign)
    {
        final int n = re.length;
        // Bit-reversal permutation: j is i with its bits reversed, advanced by a carry that runs
        // from the top bit down; for n = 8, i = 1 gives j = 4 and i = 3 gives j = 6.
        for (int i = 1, j = 0; i < n; i++)
        {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
            {
                j ^= bit;
            }
            j ^= bit;
            // Swapping only when i < j exchanges each pair once.
            if (i < j)
            {
                double tmp = re[i]; re[i] = re[j]; re[j] = tmp;
                tmp = im[i]; im[i] = im[j]; im[j] = tmp;
            }
        }
        // Butterfly stages of length 2, 4, up to n; within a block the twiddle c starts at 1 and
        // is multiplied by w = e^(sign·2πi/len) after each pair.
        for (int len = 2; len <= n; len <<= 1)
        {
            final double angle = sign * 2.0 * Math.PI / len;
            final double wr = Math.cos(angle);
            final double wi = Math.sin(angle);
            for (int i = 0; i < n; i += len)
            {
                double cr = 1.0;
                double ci = 0.0;
                for (int j = 0; j < len / 2; j++)
                {
                    final int a = i + j;
                    final int b = a + len / 2;
                    final double tr = re[b] * cr - im[b] * ci;
                    final double ti = re[b] * ci + im[b] * cr;
                    // b is updated from the old value at a before a itself changes.
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    // next holds the new real part so that ci is computed from the old cr.
                    final double next = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = next;
                }
            }
        }
    }
}
