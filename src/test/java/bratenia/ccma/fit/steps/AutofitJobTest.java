package bratenia.ccma.fit.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Autofit of a one-peak compound to a spectrum built in code as the program would hold it. */
class AutofitJobTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    @Test
    void autofitMovesTheClusterOntoTheSpectrumPeakAndFindsItsConcentration() {
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final int n = axis.getFreqDomainSize();
        final double center = axis.ppmToPts(3.05); // the sample's peak sits a little off the library's 3.0 ppm
        // Half of a 1 Hz full width, in points, so d equals ±1 at half height.
        final double halfWidth = axis.convertAxisDelta(Unit.HZ, Unit.PTS, 0.5);
        final double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            final double d = (i - center) / halfWidth;
            // 1000/(1 + d²) gives 1000 at the center and 500 at d = ±1.
            data[i] = 1000.0 / (1 + d * d);
        }
        axis.setFreqData(data);

        final Compound compound = singlet();

        final AutoFit fit = AutofitSolver.autofit(compound, axis);
        assertNotNull(fit.getConcentration(), fit.describe(false));
        assertNotNull(fit.getCluster(0), fit.describe(false));
        // The cluster value is the shift from the library position: 3.05 − 3.0 = 0.05.
        assertEquals(0.05, fit.getCluster(0).getValue(), 0.002, fit.describe(false));

        // the fitted line peaks where the spectrum does, and stays under it there
        compound.setConcentration(fit.getConcentration());
        compound.setCluster(0, fit.getCluster(0));
        assertEquals(3.05, compound.getClusterPosition(0), 0.002);
        final CompoundSelectionShape line = new CompoundSelectionShape(compound, axis, null, true);
        final double top = line.evaluate(center);
        // The fitted line's top must lie above the data's half height of 500 and not above its
        // peak of 1000, with 1 of slack.
        assertTrue(top > 500 && top <= 1001, fit.describe(false) + " line top " + top);
        // The line must be higher at 3.05 ppm than at 3.0 ppm, which shows it moved with the fit.
        assertTrue(top > line.evaluate(axis.ppmToPts(3.0)), "the line left the library position");
    }

    @Test
    void autofitFindsANoisyPeakWithItsStandardWidth() {
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final double center = axis.ppmToPts(3.05);
        // a peak of the library's width, 1 standard width at half height: the 1 Hz of the axis' reference line
        final double halfWidth = axis.convertAxisDelta(Unit.HZ, Unit.PTS, 0.5);
        final java.util.Random random = new java.util.Random(1);
        // Each noise level runs three times. The Random keeps advancing between runs, so each run
        // gets different noise.
        for (final double sigma : new double[] { 20, 50, 20, 50, 20, 50 }) {
            final double[] data = new double[axis.getFreqDomainSize()];
            for (int i = 0; i < data.length; i++) {
                final double d = (i - center) / halfWidth;
                data[i] = 1000.0 / (1 + d * d) + sigma * random.nextGaussian();
            }
            axis.setFreqData(data);
            final Compound compound = singlet();

            final AutoFit fit = AutofitSolver.autofit(compound, axis);
            assertNotNull(fit.getConcentration(), "noise " + sigma + ": " + fit.describe(false));
            assertNotNull(fit.getCluster(0), "noise " + sigma + ": " + fit.describe(false));
            // The tolerance is 0.003 here, wider than the 0.002 allowed for the clean line.
            assertEquals(0.05, fit.getCluster(0).getValue(), 0.003, "noise " + sigma + ": " + fit.describe(false));
        }
    }

    /** A library singlet of one standard width at 3.0 ppm, searched from 2.9 to 3.1 ppm. */
    private static Compound singlet() {
        final Compound compound = new Compound();
        compound.setName("Singlet");
        compound.setMethod(AnalysisMethod.PEAK_BASED);
        compound.addCluster();
        compound.insertExpression(0, 0, Expression.of(3.0), Expression.of(1.0), Expression.of(1.0));
        // The bounds keep the search within 0.1 ppm of the library position, and 3.05 ppm lies
        // inside them.
        compound.setLowerBoundExpression(0, Expression.of(2.9));
        compound.setUpperBoundExpression(0, Expression.of(3.1));
        return compound;
    }
}
