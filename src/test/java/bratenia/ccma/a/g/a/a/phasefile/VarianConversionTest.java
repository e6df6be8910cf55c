/*
 * Writes Agilent/Varian data files in a binary block layout beside a procpar text file, converts
 * them with NmrConverter and checks the CNX result. The helpers share the per-test temporary
 * folder. procpar supplies the spectrometer frequency, sweep width, scan count and sequence name.
 * block builds a single-block file whose status bits say whether it holds a complex fid or a real
 * spectrum. The tests cover a fid, the same fid in little-endian order, shim correction on
 * synthetic noisy lines, and a phasefile one folder below its procpar.
 */
package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.function.DoubleFunction;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Agilent/Varian data (fid or phasefile beside a procpar) that the test writes, converted to CNX. */
class VarianConversionTest {

    /**
     * JUnit injects a fresh temporary folder for each test, so the fid and procpar written by one
     * test never meet another's.
     */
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

    /**
     * The values match those in the Mnova conversion test; the shim width of -1.0 is also what the
     * shim test passes for its plain conversion.
     */
    private static ConversionSettings settings() {
        return new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0), new PH(7.0), 0.1, -1, false,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.0,
                false, new HashMap());
    }

    private static void procpar(Path folder) throws IOException {
        // Each parameter is a name line with its attribute fields, then a value line starting with
        // the value count 1, then a closing 0 line; the first parameter, array, holds an empty
        // string.
        final StringBuilder text = new StringBuilder("array 4 2 1023 0 0 2 1 0 1 64\n1 \"\"\n0\n");
        // sw 12000 is the sweep width the shim test uses for its time step, and sfrq 600.13 is the
        // magnet frequency the tests assert.
        for (String[] p : new String[][] { { "sfrq", "600.13" }, { "sw", "12000" }, { "nt", "16" }, { "seqfil", "\"s2pul\"" } }) {
            text.append(p[0]).append(" 1 1 1e9 -1e9 0 2 1 0 1 64\n1 ").append(p[1]).append("\n0\n");
        }
        Files.write(folder.resolve("procpar"), text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** One block of float values: file header (blocks, traces, np, bytes per value, ..., one block header), block header with its status. */
    private static byte[] block(double[] values, int status) {
        // The file header and the block header together take 60 bytes, and each value adds a
        // 4-byte float, so 2048 values make 8252 bytes.
        final ByteBuffer buf = ByteBuffer.allocate(60 + 4 * values.length);
        // np counts the floats, so a complex fid of n points passes 2 * n here; the status short
        // sits at byte 34.
        buf.putInt(0, 1).putInt(4, 1).putInt(8, values.length).putInt(12, 4).putInt(28, 1).putShort(34, (short) status);
        buf.position(60);
        // Floats go out big-endian, the ByteBuffer default; the little-endian test rewrites them.
        for (double v : values) {
            buf.putFloat((float) v);
        }
        return buf.array();
    }

    @Test
    void fidConvertsToCnx() throws IOException {
        final int n = 1024;
        final double[] values = new double[2 * n];
        for (int i = 0; i < n; i++) {
            // Real and imaginary parts alternate, forming a complex exponential that turns 0.3
            // radians per point and falls by a factor of e every 200 points.
            values[2 * i] = 1e5 * Math.exp(-i / 200.0) * Math.cos(i * 0.3);
            values[2 * i + 1] = 1e5 * Math.exp(-i / 200.0) * Math.sin(i * 0.3);
        }
        Files.write(dir.resolve("fid"), block(values, 1 | 8 | 16)); // data, float, complex
        procpar(dir);

        final ConversionResult result = NmrConverter.convert(dir.resolve("fid"), settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.AGILENT_FID, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
        // Only a lower bound on the frequency-domain size is asserted, so the converter may return
        // more points than the n written.
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= n);
    }

    /** The same fid written little-endian converts to the same spectrum. */
    @Test
    void aLittleEndianFidConvertsLikeTheBigEndianOne() throws IOException {
        final double[] values = new double[2048];
        for (int i = 0; i < values.length; i++) {
            values[i] = 1e5 * Math.exp(-i / 400.0) * Math.cos(i * 0.15);
        }
        final ByteBuffer big = ByteBuffer.wrap(block(values, 1 | 8 | 16));
        // Copies each header field that block sets, and each float, to the same offset in
        // little-endian order; every other header byte stays zero in both copies.
        final ByteBuffer little = ByteBuffer.allocate(big.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        for (int at : new int[] { 0, 4, 8, 12, 28 }) {
            little.putInt(at, big.getInt(at));
        }
        little.putShort(34, big.getShort(34));
        for (int at = 60; at < big.capacity(); at += 4) {
            little.putFloat(at, big.getFloat(at));
        }
        procpar(dir);
        final double[][] spectra = new double[2][];
        for (int k = 0; k < 2; k++) {
            // Both passes write to the same fid path, so the second conversion reads the
            // little-endian bytes in place of the first file.
            Files.write(dir.resolve("fid"), (k == 0 ? big : little).array());
            final SpectralAxis axis = new SpectralAxis(NmrConverter.convert(dir.resolve("fid"), settings()).getCnxFile().getSpectrum());
            axis.updateDataArrays(true, true);
            spectra[k] = axis.getFreqData();
        }
        // The check is exact equality: the byte order must change nothing in the transformed
        // spectrum.
        assertArrayEquals(spectra[0], spectra[1]);
    }

    @Test
    void shimCorrectionTowardHalfAHertzKeepsThePeaksInPlace() throws IOException {
        // lines at 7, 2 and 0 ppm (DSS), 1 Hz wide, carrier at 4.7 ppm
        final int n = 16384;
        final double[] ppms = { 7, 2, 0 };
        final double[] values = new double[2 * n];
        // A fixed seed keeps the noise the same on every run; the noise is Gaussian with standard
        // deviation 2, against line amplitudes of 1e4.
        final Random noise = new Random(3);
        for (int t = 0; t < n; t++) {
            for (double ppm : ppms) {
                final double a = 1e4 * Math.exp(-Math.PI * t / 12000), w = 2 * Math.PI * (ppm - 4.7) * 600.13 * t / 12000;
                values[2 * t] += a * Math.cos(w);
                values[2 * t + 1] += a * Math.sin(w);
            }
            values[2 * t] += 2 * noise.nextGaussian();
            values[2 * t + 1] += 2 * noise.nextGaussian();
        }
        Files.write(dir.resolve("fid"), block(values, 1 | 8 | 16));
        procpar(dir);
        // Each call converts the same fid and only the shim width changes: -1 for the plain run
        // and 0.5 Hz for the corrected one, while the 0.3 after it stays fixed.
        final DoubleFunction<ConversionResult> convert = shimWidth -> NmrConverter.convert(dir.resolve("fid"),
                new ConversionSettings(CsiReferenceTypes.TYPE_210, Concentration.of(0.5), new PH(7.0), 0.1, -1, true,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), shimWidth, 0.3,
                false, new HashMap()));
        final SpectralAxis plain = new SpectralAxis(convert.apply(-1).getCnxFile().getSpectrum());
        final ConversionResult result = convert.apply(0.5);
        // The plain axis fills its data arrays after both conversions have run; it is read only at
        // the sum check.
        plain.updateDataArrays(true, true);

        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertTrue(result.getCnxFile().getDetails().getConversionLog().contains("Applied shim correction: 0.5Hz"));
        final SpectralAxis axis = new SpectralAxis(result.getCnxFile().getSpectrum());
        axis.updateDataArrays(true, true);
        final double[] y = axis.getFreqData();
        final double max = Arrays.stream(y).max().getAsDouble();
        // the narrowed lines keep their area: the spectrum sums to what it does without shim correction
        assertEquals(1, Arrays.stream(y).sum() / Arrays.stream(plain.getFreqData()).sum(), 0.01);
        for (double ppm : ppms) {
            // The point nearest each line must reach half the tallest point, so none of the three
            // lines is lost.
            final int at = (int) Math.round(axis.ppmToPts(ppm));
            assertTrue(y[at] > max / 2, () -> "a line at " + ppm + " ppm");
        }
        for (int i = 1; i < y.length - 1; i++) {
            final double ppm = axis.ptsToPpm(i);
            // A flat-topped maximum counts only once, because the left neighbour may be equal but
            // the right one must be lower; only maxima above a tenth of the tallest point are
            // checked.
            if (y[i] > max / 10 && y[i] >= y[i - 1] && y[i] > y[i + 1]) {
                // 0.005 ppm is about 3 Hz at 600.13 MHz, so the correction may not split a line or
                // shift it by more than that.
                assertTrue(Arrays.stream(ppms).anyMatch(p -> Math.abs(p - ppm) < 0.005), () -> "no line at " + ppm + " ppm");
            }
        }
    }

    @Test
    void phaseFileConvertsToCnx() throws IOException {
        final int n = 1024;
        final double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            final double d = (i - n / 2) / 3.0;
            // A real Lorentzian centred at point 512, as in the Mnova conversion test; with the
            // complex bit absent from the status, the n floats are n real points.
            values[i] = 1e5 / (1 + d * d);
        }
        // The phasefile sits in the datdir subfolder while procpar goes into its parent, where the
        // converter must find it.
        final Path data = Files.createDirectories(dir.resolve("datdir"));
        Files.write(data.resolve("phasefile"), block(values, 1 | 2 | 8)); // data, spectrum, float
        procpar(dir); // one folder up

        final ConversionResult result = NmrConverter.convert(data.resolve("phasefile"), settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.AGILENT_PHASEFILE, result.getCnxFile().getDetails().getNMRFiletype());
        // The size must be exactly the n real points of the spectrum.
        assertEquals(n, result.getCnxFile().getSpectrum().getFreqDomainSize());
    }
}
