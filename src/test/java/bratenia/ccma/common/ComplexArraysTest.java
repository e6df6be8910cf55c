/*
 * Exercises the complex-array helpers: a forward FFT and its inverse, conversion between real
 * spectra and DataPoint arrays, zero-order phasing, and a binary write and read round trip. Each
 * fft call writes its real and imaginary results into arrays the caller passes in. The first test
 * reuses those arrays from call to call, so results have to be copied out before the next
 * transform overwrites them.
 */
package bratenia.ccma.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.effect.Phasing;
import bratenia.utils.math.DataPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ComplexArraysTest
{
    @Test
    void fftOfAnImpulseIsFlatAndTheInverseRestoresTheSignal()
    {
        // resize extends the single point (1, 0) to eight points; the all-ones transform below
        // shows the added points are zero, a unit impulse.
        final DataPoint[] impulse = ComplexArrays.resize(new DataPoint[] { new DataPoint(1, 0) }, 8);
        final double[] re = new double[8], im = new double[8];
        ComplexArrays.fft(impulse, true, re, im);
        assertArrayEquals(new double[] { 1, 1, 1, 1, 1, 1, 1, 1 }, re, 1e-12);

        final DataPoint[] signal = ComplexArrays.toComplex(new double[] { 3, -1, 4, 1, -5, 9, 2, 6 }, true);
        ComplexArrays.fft(signal, true, re, im);
        // The forward result is copied into new points because the inverse fft writes its output
        // into the same re and im arrays.
        final DataPoint[] spectrum = new DataPoint[8];
        for (int i = 0; i < 8; i++)
            spectrum[i] = new DataPoint(re[i], im[i]);
        ComplexArrays.fft(spectrum, false, re, im);
        // The inverse gives back the original samples with zero imaginary parts, so the forward
        // and inverse transforms together carry the 1/n scaling.
        assertArrayEquals(new double[] { 3, -1, 4, 1, -5, 9, 2, 6 }, re, 1e-9);
        assertArrayEquals(new double[8], im, 1e-9);
    }

    @Test
    void aSpectrumStoredAsAnFidComesBackAfterPreprocessing()
    {
        final double[] spectrum = { 2, 1, 5, 2, 0, -1, 0, 3 };
        final DataPoint[] fid = ComplexArrays.toDataPoints(spectrum);
        // preprocess reverses what toDataPoints did to the spectrum, so toReal returns the
        // original values within 1e-12.
        ComplexArrays.preprocess(fid);
        assertArrayEquals(spectrum, ComplexArrays.toReal(fid), 1e-12);
    }

    @Test
    void zeroOrderPhaseTurnsImaginaryIntoReal()
    {
        final double[] out = new double[2];
        // A zero-order phase of −π/2 turns the second array {2, 3} into output {2, 3}, while the
        // first array, all zeros, adds nothing.
        ComplexArrays.applyPhasing(new Phasing(-Math.PI / 2, 0.0), new double[] { 0, 0 }, new double[] { 2, 3 }, out);
        assertArrayEquals(new double[] { 2, 3 }, out, 1e-12);
    }

    @Test
    void pointsSurviveWritingAndReading()
    {
        final DataPoint[] points = { new DataPoint(1.5, -2), new DataPoint(0, 7) };
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ComplexArrays.write(out, points);
        assertArrayEquals(points, ComplexArrays.read(new ByteArrayInputStream(out.toByteArray())));
        // An empty stream reads as null rather than as an empty array.
        assertNull(ComplexArrays.read(new ByteArrayInputStream(new byte[0])));
        assertEquals(2, ComplexArrays.toReal(points).length);
    }
}
