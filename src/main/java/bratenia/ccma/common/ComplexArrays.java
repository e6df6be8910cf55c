package bratenia.ccma.common;

import bratenia.ccma.effect.Phasing;
import bratenia.utils.fft.DataPoints;
import bratenia.utils.math.DataPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Conversions and operations on spectra held as arrays of complex points ({@link DataPoint}) or
 * of real values.
 */
public final class ComplexArrays
{
    private ComplexArrays()
    {
    }

    // ---- conversions ---------------------------------------------------------------------------

    /**
     * The inverse of {@link #toReal}: the causal complex time signal (FID) whose transform has the
     * given real spectrum as its real part and the Hilbert transform of it as its imaginary part.
     * Points 0 to n/2-1 are doubled, n/2 is kept and the rest are zero, so that after
     * {@link #preprocess} halves the first point {@code toReal} gives the spectrum back.
     */
    public static DataPoint[] toComplex(final double[] reals)
    {
        final int n = reals.length;
        final DataPoint[] points = new DataPoint[n];
        for (int j = 0; j < n; j++)
            points[index(j, n)] = new DataPoint(reals[j], 0.0);
        DataPoints.inverse(points);
        for (int t = 0; t < n; t++)
        {
            if (t < (n + 1) / 2)
                points[t] = new DataPoint(points[t].getReal() * 2, points[t].getImaginary() * 2);
            else if (t != n / 2 || n % 2 != 0)
                points[t] = DataPoint.ZERO;
        }
        return points;
    }

    /**
     * @param real true if the values are real parts, false if they are (real, imaginary) pairs;
     * either way the values are only packed as points, not transformed
     */
    public static DataPoint[] toComplex(final double[] values, final boolean real)
    {
        final DataPoint[] points = new DataPoint[real ? values.length : values.length / 2];
        for (int i = 0; i < points.length; i++)
            points[i] = real ? new DataPoint(values[i], 0.0) : new DataPoint(values[2 * i], values[2 * i + 1]);
        return points;
    }

    public static DataPoint[] toDataPoints(final double[] reals) { return toComplex(reals); }

    /** @return complex points with the given real parts and no imaginary parts (no transform) */
    public static DataPoint[] toPoints(final double[] reals) { return toComplex(reals, true); }

    public static DataPoint[] fromReal(final double[] reals) { return toComplex(reals); }

    public static DataPoint[] fromReals(final double[] reals) { return toComplex(reals); }

    /**
     * The index in the transform (forward, exp(-2 pi i k t / n)) of display point j. Display point 0
     * is the highest frequency (highest ppm), n/2 the carrier, so a signal exp(2 pi i f t) with
     * f &gt; 0 lands below n/2.
     */
    private static int index(final int j, final int n)
    {
        return ((n - n / 2 - j) % n + n) % n;
    }

    /** @return the forward transform of the points, in display order */
    private static DataPoint[] transform(final DataPoint[] points)
    {
        final int n = points.length;
        final DataPoint[] x = points.clone();
        DataPoints.forward(x);
        final DataPoint[] out = new DataPoint[n];
        for (int j = 0; j < n; j++)
            out[j] = x[index(j, n)];
        return out;
    }

    /** @return the real part of the Fourier transform of the time data (the spectrum), in display point order */
    public static double[] toReal(final DataPoint[] points)
    {
        final DataPoint[] spectrum = transform(points);
        final double[] reals = new double[points.length];
        for (int i = 0; i < points.length; i++)
            reals[i] = spectrum[i].getReal();
        return reals;
    }

    /**
     * Fourier transforms the time data and writes the real and imaginary parts of the spectrum, in
     * display point order, into re and im, which must be at least as long as the points.
     * @param conjugate true to negate the imaginary parts
     */
    public static void split(final DataPoint[] points, final boolean conjugate, final double[] re, final double[] im)
    {
        final DataPoint[] spectrum = transform(points);
        for (int i = 0; i < points.length; i++)
        {
            re[i] = spectrum[i].getReal();
            im[i] = conjugate ? -spectrum[i].getImaginary() : spectrum[i].getImaginary();
        }
    }

    /**
     * Like {@link #split}, without conjugation.
     * @param preprocess true to halve the first point first (see {@link #preprocess}), so that the
     * real parts of points made by {@link #toComplex(double[])} are the spectrum it was given
     */
    public static void splitComplex(final DataPoint[] points, final boolean preprocess, final double[] re, final double[] im)
    {
        final DataPoint[] time = points.clone();
        if (preprocess)
            preprocess(time);
        split(time, false, re, im);
    }

    public static void splitComponents(final DataPoint[] points, final boolean conjugate, final double[] re, final double[] im)
    {
        split(points, conjugate, re, im);
    }

    /** @return true if a point has an imaginary part */
    public static boolean hasImaginary(final DataPoint[] points)
    {
        for (final DataPoint p : points)
            if (p.getImaginary() != 0.0)
                return true;
        return false;
    }

    /** @return the points followed by zeros up to the size, or the first size points */
    public static DataPoint[] resize(final DataPoint[] points, final int size)
    {
        final DataPoint[] result = Arrays.copyOf(points, size);
        for (int i = points.length; i < size; i++)
            result[i] = DataPoint.ZERO;
        return result;
    }

    // ---- time domain ---------------------------------------------------------------------------

    /** Halves the first point of an FID, so that its transform has no offset. In place. */
    public static void preprocess(final DataPoint[] fid)
    {
        if (fid.length > 0)
            fid[0] = new DataPoint(fid[0].getReal() * 0.5, fid[0].getImaginary() * 0.5);
    }

    /**
     * Multiplies an FID by exp(-pi * width * t), broadening every line by the width (Hz). In place.
     * @param rate the sampling rate, in points per second
     */
    public static void applyLineBroadening(final DataPoint[] fid, final double rate, final double width)
    {
        for (int k = 0; k < fid.length; k++)
        {
            final double f = Math.exp(-Math.PI * width * k / rate);
            fid[k] = new DataPoint(fid[k].getReal() * f, fid[k].getImaginary() * f);
        }
    }

    /**
     * Multiplies the real part of the spectrum of the time data (after {@link #preprocess}) by
     * realFactor and its imaginary part by imagFactor, so that toReal gives the scaled spectrum. In
     * place.
     */
    public static void scale(final DataPoint[] points, final double realFactor, final double imagFactor)
    {
        final int n = points.length;
        final DataPoint[] time = points.clone();
        preprocess(time);
        final DataPoint[] spectrum = transform(time);
        for (int j = 0; j < n; j++)
            points[index(j, n)] = new DataPoint(spectrum[j].getReal() * realFactor, spectrum[j].getImaginary() * imagFactor);
        DataPoints.inverse(points);
    }

    /** @return true if the FFT of the points needs a power-of-two size (the radix-2 FFT does for any real data) */
    public static boolean requiresPowerOfTwo(final DataPoint[] points)
    {
        return points.length > 1;
    }

    /**
     * Fourier transforms the points, zero-filled to the length of re (a power of two), into re and im.
     * @param forward true for the forward transform, false for the inverse (scaled by 1/n)
     */
    public static void fft(final DataPoint[] points, final boolean forward, final double[] re, final double[] im)
    {
        final int n = re.length;
        if (Integer.bitCount(n) != 1 || im.length != n)
            throw new IllegalArgumentException("size must be a power of two: " + n);
        Arrays.fill(re, 0.0);
        Arrays.fill(im, 0.0);
        for (int i = 0; i < Math.min(n, points.length); i++)
        {
            re[i] = points[i].getReal();
            im[i] = points[i].getImaginary();
        }
        DataPoints.fft(re, im, forward ? -1 : 1);
        if (!forward)
            for (int i = 0; i < n; i++)
            {
                re[i] /= n;
                im[i] /= n;
            }
    }

    // ---- phase ---------------------------------------------------------------------------------

    private static double angle(final Phasing phasing, final int i, final int n)
    {
        return phasing.getZeroOrderPhase() + phasing.getFirstOrderPhase() * (i - phasing.getPivot()) / n;
    }

    /** @return the real part of point i after the phase correction */
    public static double phasedValue(final Phasing phasing, final double[] re, final double[] im, final int i)
    {
        final double a = angle(phasing, i, re.length);
        return re[i] * Math.cos(a) - im[i] * Math.sin(a);
    }

    /** Writes the real parts of the phase-corrected spectrum into out. */
    public static void applyPhasing(final Phasing phasing, final double[] re, final double[] im, final double[] out)
    {
        for (int i = 0; i < re.length; i++)
            out[i] = phasedValue(phasing, re, im, i);
    }

    public static void applyPhase(final Phasing phasing, final double[] re, final double[] im, final double[] out)
    {
        applyPhasing(phasing, re, im, out);
    }

    /** Moves the spectrum by the given number of points (a linear phase ramp). In place. */
    public static void applyShift(final DataPoint[] spectrum, final double points)
    {
        final int n = spectrum.length;
        for (int k = 0; k < n; k++)
        {
            final double a = -2 * Math.PI * points * k / n;
            spectrum[k] = spectrum[k].multiply(new DataPoint(Math.cos(a), Math.sin(a)));
        }
    }

    // ---- storage -------------------------------------------------------------------------------

    /** Writes the points as big-endian (real, imaginary) double pairs. @return false if writing failed */
    public static boolean write(final OutputStream out, final DataPoint[] points)
    {
        final DataOutputStream data = new DataOutputStream(out);
        try
        {
            for (final DataPoint p : points)
            {
                data.writeDouble(p.getReal());
                data.writeDouble(p.getImaginary());
            }
            data.flush();
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /** @return the points written by {@link #write}, or null if the stream holds none or can't be read */
    public static DataPoint[] read(final InputStream in)
    {
        final DataInputStream data = new DataInputStream(in);
        DataPoint[] points = new DataPoint[1024];
        int n = 0;
        try
        {
            while (true)
            {
                final double re;
                try
                {
                    re = data.readDouble();
                }
                catch (EOFException end)
                {
                    break;
                }
                final double im = data.readDouble();
                if (n == points.length)
                    points = Arrays.copyOf(points, n * 2);
                points[n++] = new DataPoint(re, im);
            }
        }
        catch (IOException ex)
        {
            return null;
        }
        return n == 0 ? null : Arrays.copyOf(points, n);
    }
}
