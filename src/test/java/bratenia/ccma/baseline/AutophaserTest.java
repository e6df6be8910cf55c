package bratenia.ccma.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.math.DataPoint;

import java.util.Random;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutophaserTest {

    @BeforeAll
    static void startToolkit() {
        try {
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
        ComplexArrays.applyPhasing(new Phasing(Math.PI / 3, Math.PI / 6), re, im, y);
        axis.setFreqData(y);

        final Phasing phasing = Autophaser.autophase(axis, true);
        assertEquals(-60, phasing.getZeroOrderDegrees(), 2);
        assertEquals(-30, phasing.getFirstOrderDegrees(), 2);
    }

    @Test
    void aSpectrumOfFewerThan1024PointsIsNotPhased() {
        assertNull(Autophaser.autophase(inPhaseSpectrum(1000), false));
    }
}
