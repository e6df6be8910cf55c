/*
 * Writes a small Bruker processed-data folder and converts its 1r file to CNX. The conversion must
 * report no entries and must give the Bruker 1r type, n points and the 600.13 magnet frequency. A
 * second test shifts sixteen complex points by a short filter delay and checks that no part
 * becomes NaN.
 */
package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.utils.math.DataPoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A Bruker processed spectrum (pdata/1/1r with procs, acqus two folders up) that the test writes, converted to CNX. */
class Bruker1rConversionTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void processedSpectrumConvertsToCnx() throws IOException {
        final int n = 1024;
        final Path pdata = Files.createDirectories(dir.resolve("exp/pdata/1"));
        // n little-endian 32-bit integers forming a Lorentzian line of height 1e6 centred on point
        // n/2 = 512, at half height three points away; point 515 gets 1e6 / 2 = 500000.
        final ByteBuffer buf = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            final double d = (i - n / 2) / 3.0;
            buf.putInt((int) (1e6 / (1 + d * d)));
        }
        Files.write(pdata.resolve("1r"), buf.array());
        // procs sits beside 1r and gives SI = n, the size expected back; acqus sits two folders up
        // in exp, and its SFO1 of 600.13 is the magnet frequency expected.
        Files.write(pdata.resolve("procs"), ("##TITLE= Parameter file\n##$DTYPP= 0\n##$BYTORDP= 0\n##$OFFSET= 10\n##$SI= " + n
                + "\n##END=\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(dir.resolve("exp/acqus"), ("##TITLE= Parameter file\n##$SW_h= 12000\n##$SFO1= 600.13\n##$NS= 16\n"
                + "##$DATE= 1500000000\n##$PULPROG= <noesypr1d>\n##END=\n").getBytes(StandardCharsets.US_ASCII));
        // Baseline correction NONE with an empty parameter map.
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());

        final ConversionResult result = NmrConverter.convert(pdata.resolve("1r"), settings);
        // The entries list must be empty, and its contents are printed if it is not.
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.BRUKER_1R, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(n, result.getCnxFile().getSpectrum().getFreqDomainSize());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
    }

    /** A filter shift under four points leaves no points to average the phase over. */
    @Test
    void aShortDigitalFilterShiftKeepsTheSpectrumFinite() {
        // Sixteen points on the unit circle, each turned 0.5 radian from the one before.
        final DataPoint[] points = new DataPoint[16];
        for (int i = 0; i < points.length; i++) {
            points[i] = new DataPoint(Math.cos(i * 0.5), Math.sin(i * 0.5));
        }
        BrukerDigitalFilter.shiftSpectrum(points, 3.0);
        for (DataPoint p : points) {
            // The real and imaginary parts of each point are checked for NaN, with the point
            // printed on failure.
            assertFalse(Double.isNaN(p.getReal()) || Double.isNaN(p.getImaginary()), p::toString);
        }
    }
}
