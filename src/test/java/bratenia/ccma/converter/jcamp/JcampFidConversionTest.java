package bratenia.ccma.converter.jcamp;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        final StringBuilder text = new StringBuilder("##TITLE=fid\n##JCAMP-DX=5.01\n##DATA TYPE=NMR FID\n##DATA CLASS=NTUPLES\n"
                + "##.OBSERVE FREQUENCY=600.13\n##NTUPLES=NMR FID\n##VAR_NAME=TIME, FID/REAL, FID/IMAG, PAGE NUMBER\n"
                + "##SYMBOL=X, R, I, N\n##VAR_TYPE=INDEPENDENT, DEPENDENT, DEPENDENT, PAGE\n##VAR_FORM=AFFN, AFFN, AFFN, AFFN\n"
                + "##VAR_DIM=" + n + ", " + n + ", " + n + ", 2\n##UNITS=SECONDS, ARBITRARY UNITS, ARBITRARY UNITS,\n"
                + "##FIRST=0, 1, 1, 1\n##LAST=" + (n - 1) / 12000.0 + ", 1, 1, 2\n##FACTOR=" + 1 / 12000.0 + ", 1, 1, 1\n");
        for (int page = 1; page <= 2; page++) {
            text.append("##PAGE=N=").append(page).append("\n##NPOINTS=").append(n).append("\n##DATA TABLE=(X++(")
                    .append(page == 1 ? "R..R" : "I..I").append(")), XYDATA\n");
            for (int i = 0; i < n; i += 8) {
                text.append(i);
                for (int j = i; j < i + 8; j++) {
                    final double decay = 1e5 * Math.exp(-j / 200.0);
                    double v = 0;
                    for (double freq : freqs)
                        v += decay * (page == 1 ? Math.cos(j * freq + phase) : Math.sin(j * freq + phase));
                    text.append(' ').append(Math.round(v));
                }
                text.append('\n');
            }
        }
        text.append("##END NTUPLES=NMR FID\n##END=\n");
        final Path jdx = dir.resolve("fid.jdx");
        Files.write(jdx, text.toString().getBytes(StandardCharsets.US_ASCII));
        return jdx;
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
}
