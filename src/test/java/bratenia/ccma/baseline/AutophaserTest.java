package bratenia.ccma.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Phasing;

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
    void aSpectrumOfFewerThan1024PointsIsNotPhased() {
        assertNull(Autophaser.autophase(inPhaseSpectrum(1000), false));
    }
}
