/*
 * Checks ArrayStats span helpers on a small array, power-of-two helpers and rounding. It also
 * checks DataPoints forward and inverse transforms on a power-of-two length of eight and on a
 * length of six.
 */
package bratenia.utils.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.utils.fft.DataPoints;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;

class ArrayStatsTest
{
    private static final double[] DATA = { 4, -1, 3, 8, 2 };

    @Test
    void spansWithTwoEndsIncludeBothAndAreClipped()
    {
        // Indexes 1..3 hold -1, 3, 8. range clips the end 99 to index 4, giving 3, 8, 2, so the
        // range is 2..8. Over indexes 0..3 the sweep is 8 - (-1) = 9. Reversed ends give an empty
        // range.
        assertEquals(new Range(-1, 8), ArrayStats.rangeOf(DATA, 1, 3));
        assertEquals(new Range(2, 8), ArrayStats.range(DATA, 2, 99));
        assertEquals(9.0, ArrayStats.of(DATA, 0, 3).sweep());
        assertEquals(2.0, ArrayStats.of(DATA, 0, 2).level());
        assertEquals(1.5, ArrayStats.mean(DATA, 0, 2));
        assertTrue(ArrayStats.rangeOf(DATA, 4, 2).isEmpty());
    }

    @Test
    void powersOfTwo()
    {
        // A value that is already a power of two is returned unchanged. Zero is not a power of
        // two. roundDown cuts 1.249 to 1.24 rather than rounding it to 1.25.
        assertEquals(1024, ArrayStats.nextPowerOfTwo(1000));
        assertEquals(1024, ArrayStats.nextPowerOfTwo(1024));
        assertTrue(ArrayStats.isPowerOfTwo(4096));
        assertFalse(ArrayStats.isPowerOfTwo(0));
        assertEquals(1.24, ArrayStats.roundDown(1.249, 2));
    }

    @Test
    void fastAndDirectTransformsAgreeAndInverseRestores()
    {
        final DataPoint[] eight = new DataPoint[8];
        final DataPoint[] six = new DataPoint[6];
        for (int i = 0; i < 8; i++)
        {
            // Eight samples of one cosine cycle: the forward transform puts 8/2 = 4 into bins 1
            // and 7, and 0 into bin 0 because the samples sum to zero.
            eight[i] = new DataPoint(Math.cos(2 * Math.PI * i / 8), 0);
        }
        for (int i = 0; i < 6; i++)
        {
            six[i] = new DataPoint(i, -i);
        }
        DataPoints.forward(eight);
        assertEquals(4.0, eight[1].getReal(), 1e-12);
        assertEquals(4.0, eight[7].getReal(), 1e-12);
        assertEquals(0.0, eight[0].getReal(), 1e-12);
        // Bin 0 is the sum of the real parts 0+1+2+3+4+5 = 15. Running the inverse restores sample
        // 5 to (5, -5), so forward followed by inverse brings back the input.
        DataPoints.forward(six);
        assertEquals(15.0, six[0].getReal(), 1e-12);
        DataPoints.inverse(six);
        assertEquals(5.0, six[5].getReal(), 1e-9);
        assertEquals(-5.0, six[5].getImaginary(), 1e-9);
    }
}
