package bratenia.ccma.converter.jcamp;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.processor.ProcessorJobsTest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A JCAMP-DX FID (NTUPLES with a real and an imaginary page) that the test writes, converted to CNX. */
class JcampFidConversionTest {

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

    /** Writes a JCAMP-DX FID of n points, point j being the sum of exp(-j / 200) exp(i (freq j + phase)) times 1e5 over the freqs. */
    private Path writeFid(final int n, final double phase, final double... freqs) throws IOException {
        return ProcessorJobsTest.jcampFid(dir.resolve("fid.jdx"), n, (j, imaginary) -> {
            final double decay = 1e5 * Math.exp(-j / 200.0);
            double v = 0;
            for (double freq : freqs)
                v += decay * (imaginary ? Math.sin(j * freq + phase) : Math.cos(j * freq + phase));
            return v;
        });
    }

    private static ConversionSettings settings(final boolean autophase) {
        return new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, autophase, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());
    }

    @Test
    void fidConvertsToCnx() throws IOException {
        final int n = 1024;
        final ConversionResult result = NmrConverter.convert(writeFid(n, 0, 0.3), settings(false));
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.JCAMP_FID, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= n);

        // The FID exp(0.3 i t) transforms to one Lorentzian 0.3 / 2 pi of the width above the centre.
        final SpectralAxis axis = new SpectralAxis(result.getCnxFile().getSpectrum());
        axis.updateDataArrays(false, true);
        final double[] spectrum = axis.getFreqData();
        final int size = spectrum.length;
        int top = 0;
        for (int i = 0; i < size; i++)
            if (spectrum[i] > spectrum[top])
                top = i;
        assertEquals(size / 2 - 0.3 * size / (2 * Math.PI), top, 1.0);
        assertTrue(spectrum[top] > 50 * Math.abs(spectrum[(top + size / 2) % size]));
    }

    @Test
    void autoPhaseCorrectionTakesOutAZeroOrderPhaseError() throws IOException {
        // 40 degrees of zero-order phase error on lines 0.3 / 2 pi of the width (573 Hz) above and
        // 0.6 / 2 pi below the centre, outside the central 500 Hz (water) window the autophaser
        // leaves out; the test asks for the upper line to be nearer absorption than without the
        // correction: higher and less dispersive.
        final double[][] sides = new double[2][];
        for (final boolean autophase : new boolean[] { false, true }) {
            final ConversionResult result = NmrConverter.convert(writeFid(1024, 0.7, 0.3, -0.6), settings(autophase));
            assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
            final SpectralAxis axis = new SpectralAxis(result.getCnxFile().getSpectrum());
            axis.updateDataArrays(false, true);
            final double[] spectrum = axis.getFreqData();
            final int top = (int) Math.round(spectrum.length / 2 - 0.3 * spectrum.length / (2 * Math.PI));
            final int width = (int) Math.round(spectrum.length / (200 * Math.PI)); // full width at half height
            sides[autophase ? 1 : 0] = new double[] { spectrum[top], spectrum[top - 3 * width] - spectrum[top + 3 * width] };
        }
        assertTrue(sides[1][0] > sides[0][0], () -> Arrays.deepToString(sides));
        assertTrue(Math.abs(sides[1][1]) < Math.abs(sides[0][1]) / 2, () -> Arrays.deepToString(sides));
    }

    @Test
    void theFittedReferenceLineIsAsWideAsTheLine() throws IOException {
        // 3 Hz lines at 2 and 0 ppm (DSS), carrier at 4.7 ppm; the CSI fit (whose width also sizes the shim
        // correction's reference window) gives the line's full width at half height
        final Path jdx = ProcessorJobsTest.jcampFid(dir.resolve("wide.jdx"), 16384, (j, imaginary) -> {
            double v = 0;
            for (double ppm : new double[] { 2, 0 }) {
                final double w = 2 * Math.PI * (ppm - 4.7) * 600.13 * j / 12000;
                v += 1e6 * Math.exp(-Math.PI * 3 * j / 12000) * (imaginary ? Math.sin(w) : Math.cos(w));
            }
            return v;
        });
        final ConversionResult result = NmrConverter.convert(jdx, new ConversionSettings(CsiReferenceTypes.TYPE_210, Concentration.of(0.5),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap()));
        final SpectralAxis axis = new SpectralAxis(result.getCnxFile().getSpectrum());
        assertEquals(3.0, axis.convertWidth(bratenia.ccma.core.units.Unit.PTS, bratenia.ccma.core.units.Unit.HZ,
                axis.getCalibPeak().getPeakWidth()), 0.1);
    }
}
