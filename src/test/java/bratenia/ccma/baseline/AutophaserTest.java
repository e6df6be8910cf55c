/*
 * Runs Autophaser.autophase on synthetic spectra and reads the zero- and first-order degrees from
 * the Phasing it returns. An in-phase spectrum must give about zero, a spectrum phased here by 60
 * and 30 degrees must give about -60 and -30, and below 1024 points there must be no Phasing at
 * all. One test goes through NmrConverter on a JCAMP FID written by ProcessorJobsTest and takes
 * the phasing from the end of the converted spectrum's effect history.
 */
package bratenia.ccma.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.processor.ProcessorJobsTest;
import bratenia.utils.math.DataPoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Random;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutophaserTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // As in the other toolkit tests, a second startup throws IllegalStateException and is
            // ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /** Two absorption-mode Lorentzian lines in the central window the autophaser scores. */
    private static SpectralAxis inPhaseSpectrum(final int size) {
        final SpectralAxis axis = SpectralAxis.createDefault(600);
        final double[] y = new double[size];
        for (int i = 0; i < size; i++) {
            // The lines lie 100 points either side of the middle, 1000 and 500 high, each with a
            // half-width of 5 points.
            final double d = (i - size / 2.0 + 100) / 5;
            final double e = (i - size / 2.0 - 100) / 5;
            y[i] = 1000 / (1 + d * d) + 500 / (1 + e * e);
        }
        axis.setFreqData(y);
        return axis;
    }

    @Test
    void anInPhaseSpectrumNeedsNoPhaseCorrection() {
        final SpectralAxis axis = inPhaseSpectrum(SpectralAxis.createDefault(600).getFreqDomainSize());
        final Phasing phasing = Autophaser.autophase(axis, false);
        assertEquals(0, phasing.getZeroOrderDegrees(), 1);
        assertEquals(0, phasing.getFirstOrderDegrees(), 1);
    }

    @Test
    void aPhaseErrorIsUndone() {
        // lines at 7, 2 and 0 ppm with a little noise, given a 60 degree zero-order and 30 degree first-order error
        final SpectralAxis axis = SpectralAxis.createDefault(600);
        final double[] y = new double[axis.getFreqDomainSize()];
        // Seeded so the noise, with standard deviation 0.5, is the same on every run.
        final Random noise = new Random(1);
        for (int i = 0; i < y.length; i++) {
            for (double ppm : new double[] { 7, 2, 0 }) {
                final double d = (i - axis.ppmToPts(ppm)) / 3.6;
                y[i] += 1000 / (1 + d * d);
            }
            y[i] += noise.nextGaussian() / 2;
        }
        final DataPoint[] fid = ComplexArrays.toComplex(y);
        final double[] re = new double[y.length];
        final double[] im = new double[y.length];
        ComplexArrays.splitComplex(fid, true, re, im);
        // The phase error is put on the spectrum itself: π/3 and π/6 radians, 60 and 30 degrees,
        // written back into y.
        ComplexArrays.applyPhasing(new Phasing(Math.PI / 3, Math.PI / 6), re, im, y);
        axis.setFreqData(y);

        final Phasing phasing = Autophaser.autophase(axis, true);
        // The found phasing undoes the error, so its signs are the opposite of the ones applied.
        assertEquals(-60, phasing.getZeroOrderDegrees(), 2);
        assertEquals(-30, phasing.getFirstOrderDegrees(), 2);
    }

    @Test
    void theConverterUndoesAPhaseErrorOnANoiselessFidThroughTheLocalTuning() throws Exception {
        // 3 Hz lines at 8, 2 and 0 ppm, 4 ppm the carrier, given a 60 degree zero-order and 30 degree first-order
        // error; their tails leave wide signal runs in the globally phased spectrum, around which the tuning
        // regions are sought
        final double mhz = 600.13, sw = 12000;
        final Path jdx = ProcessorJobsTest.jcampFid(Files.createTempDirectory("autophase").resolve("fid.jdx"), 8192,
                (k, imaginary) -> {
                    double sum = 0;
                    for (double ppm : new double[] { 8, 2, 0 }) {
                        // Offset from the 4 ppm carrier in Hz: 8 ppm gives 4 × 600.13 = 2400.52 Hz
                        // and 0 ppm gives -2400.52 Hz.
                        final double f = (ppm - 4) * mhz;
                        // Zero-order π/3, plus a first-order π/6 weighted by 0.5 - f/sw (0.3 for
                        // the 8 ppm line), plus the precession of f over k samples at sw.
                        final double phase = Math.PI / 3 + Math.PI / 6 * (0.5 - f / sw) + 2 * Math.PI * f * k / sw;
                        sum += 1e6 * Math.exp(-Math.PI * 3 * k / sw) * (imaginary ? Math.sin(phase) : Math.cos(phase));
                    }
                    return sum;
                });
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, true, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.3, false, new HashMap());
        final EffectHistory effects = NmrConverter.convert(jdx, settings).getCnxFile().getSpectrum().getEffectHistory();
        // The phasing is taken as the last effect of the converted spectrum's history.
        final Phasing phasing = (Phasing) effects.getEffect(effects.size() - 1);
        assertEquals(-60, phasing.getZeroOrderDegrees(), 3);
        assertEquals(-30, phasing.getFirstOrderDegrees(), 3);
    }

    @Test
    void aSpectrumOfFewerThan1024PointsIsNotPhased() {
        assertNull(Autophaser.autophase(inPhaseSpectrum(1000), false));
    }
}
