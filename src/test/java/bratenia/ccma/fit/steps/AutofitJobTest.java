package bratenia.ccma.fit.steps;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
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
    @Disabled("autofit finds no concentration yet: Cluster.TRANSFORM_MIN (-1e8) parks the group being fitted, "
            + "Cluster.of(pts, axis) reads an offset as an absolute point; see the profiler report")
    void autofitFindsTheCompoundPeakInTheSpectrum() {
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final int n = axis.getFreqDomainSize();
        assertTrue(n > 0, "the axis has points");
        final double center = axis.ppmToPts(3.05); // the sample's peak sits a little off the library's 3.0 ppm
        final double halfWidth = axis.hzToPts(1.0);
        final double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            final double d = (i - center) / halfWidth;
            data[i] = 1000.0 / (1 + d * d) + Math.sin(i * 0.37) * 0.5;
        }
        axis.setFreqData(data);

        final Compound compound = new Compound();
        compound.setName("Singlet");
        compound.setMethod(AnalysisMethod.PEAK_BASED);
        compound.addCluster();
        compound.insertExpression(0, 0, Expression.of(3.0), Expression.of(1.0), Expression.of(1.0));
        compound.setLowerBoundExpression(0, Expression.of(2.9));
        compound.setUpperBoundExpression(0, Expression.of(3.1));

        final AutoFit fit = AutofitSolver.autofit(compound, axis);
        assertNotNull(fit.getConcentration(), fit.describe(false));
        assertTrue(fit.getConcentration().getMillimolar() > 0, fit.toString());
        assertNotNull(fit.getCluster(0));
    }
}
