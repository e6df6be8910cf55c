/*
 * Builds baselines from BaselineSettings over synthetic spectra and checks their breakpoints,
 * their effect and their run time. A LINEAR baseline is applied through an EffectHistory and must
 * leave the tilted floor near zero and the peak near its height. A CMX_SPLINE baseline must return
 * within a minute on 4096 points, and NONE must give null.
 */
package bratenia.ccma.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.EffectHistory;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoBaselineTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit runs, so the catch
            // lets several test classes share one JavaFX toolkit.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /** A tilted baseline (10 + i/100) under one Lorentzian line in the middle. */
    private static SpectralAxis tiltedSpectrum() {
        final SpectralAxis axis = SpectralAxis.createDefault(600);
        final int n = axis.getFreqDomainSize();
        final double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // The line has a half-width of 4 points at the middle, where it adds 1000 to a floor
            // that rises from 10 by 0.01 per point.
            final double d = (i - n / 2.0) / 4;
            y[i] = 10 + i / 100.0 + 1000 / (1 + d * d);
        }
        axis.setFreqData(y);
        return axis;
    }

    @Test
    void linearCorrectionFlattensTheTiltAndKeepsThePeak() {
        final SpectralAxis axis = tiltedSpectrum();
        final bratenia.ccma.effect.BaselineCorrection line =
            BaselineCorrection.createBaseline(new BaselineSettings(BaselineType.LINEAR), axis);
        // A linear baseline is held as two breakpoints.
        assertEquals(2, line.breakpointCount());

        // Applied to a clone, so the axis's own data stays unchanged.
        final double[] corrected = new EffectHistory(line).applyRemaining(new EffectHistory(), axis.getData().clone());
        final int n = corrected.length;
        assertEquals(0, corrected[5], 1.5);
        assertEquals(0, corrected[n - 5], 1.5);
        // Away from the line the floor is removed; at the middle the 1000 of the line remains,
        // within 2.
        assertEquals(1000, corrected[n / 2], 2);
    }

    @Test
    void automaticSplineFinishesOnASpectrumOfFewerThan5000Points() {
        final SpectralAxis axis = SpectralAxis.createDefault(600);
        axis.setFreqDomainSize(4096);
        final double[] y = new double[4096];
        for (int i = 0; i < y.length; i++) {
            final double d = (i - y.length / 2.0) / 4;
            y[i] = 10 + i / 100.0 + 1000 / (1 + d * d);
        }
        axis.setFreqData(y);
        final BaselineSettings auto = new BaselineSettings(BaselineType.CMX_SPLINE, java.util.Map.of("spline.num.bp.windows", 0));
        // The call runs in another thread and is abandoned if it takes over 60 seconds.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(60), () -> BaselineCorrection.createBaseline(auto, axis));
    }

    @Test
    void noneMakesNoCorrection() {
        assertNull(BaselineCorrection.createBaseline(new BaselineSettings(BaselineType.NONE), tiltedSpectrum()));
    }
}
