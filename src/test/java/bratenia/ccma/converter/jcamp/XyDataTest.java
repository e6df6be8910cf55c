package bratenia.ccma.converter.jcamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XyDataTest {

    @Test
    void plainAndCompressedTablesGiveTheSameOrdinates() {
        // 8 points at x = 0..7, ordinates 10 12 12 12 9 -3 -3 0, scaled by a Y factor of 2
        final XyData plain = new XyData(8, 0, 7, 1, 2);
        plain.append("0 10 12 12 12");
        plain.append("4 9 -3 -3 0");

        // SQZ start (A0 = 10), DIF steps (K = +2, % = 0, l = -3), DUP (T = twice), then the
        // next line repeats the last ordinate as its Y check
        final XyData compressed = new XyData(8, 0, 7, 1, 2);
        compressed.append("0A0K%T");
        compressed.append("3A2l$$ a comment");
        compressed.append("4I");
        compressed.append("5cTL");

        final double[] expected = {20, 24, 24, 24, 18, -6, -6, 0};
        assertArrayEquals(expected, plain.getValues(), 1e-12);
        assertArrayEquals(expected, compressed.getValues(), 1e-12);
    }

    @Test
    void abscissaPlacesLinesInDescendingTables() {
        final XyData data = new XyData(4, 300, 0, 100, 1);
        data.append("1 5 6");
        data.append("3 7 8");
        assertArrayEquals(new double[] {7, 8, 5, 6}, data.getValues(), 1e-12);
    }

    @Test
    void sqzOrdinateStartingWithEIsNotReadAsAnExponent() {
        // E is the SQZ digit 5, so "1E1J%" is x = 1 with ordinates 51, 52, 52, not the number 1E1
        final XyData data = new XyData(4, 0, 3, 1, 1);
        data.append("0@");
        data.append("1E1J%");
        assertArrayEquals(new double[] {0, 51, 52, 52}, data.getValues(), 1e-12);
    }

    @Test
    void dataTypeNamesFidSpectrumAndPeakTables() {
        assertEquals(DataType.FID, DataType.parse("NMR FID"));
        assertEquals(DataType.SPECTRUM, DataType.parse("nD NMR Spectrum"));
        assertEquals(DataType.PEAK_TABLE, DataType.parse("NMR PEAK TABLE"));
        assertEquals(DataType.UNKNOWN, DataType.parse("LINK"));
    }
}
