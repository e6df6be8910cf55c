/*
 * Turns the per-cluster bounds into the compound's final concentration. It reads CONC_BOUNDS,
 * which it asserts is non-null, so it runs after ConcentrationBoundsStep. The smallest bound is
 * taken and rejected when it is zero, infinite or at noise level. Otherwise it becomes the
 * AutoFit's concentration; on failure the AutoFit is reset. isBelowNoise rebuilds the shared
 * compound at the candidate concentration and compares its residual with ten times the spectrum
 * noise.
 */
package bratenia.ccma.fit.steps;

import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.fit.steps.AutoFit.AutoFitKey;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.workload.CompoundSelectionShape;

final class ConcentrationFindingStep {
    private static final ConcentrationFormat concentrationFormat = new ConcentrationFormat(ConcUnit.MMOL_PER_LITRE);

    private ConcentrationFindingStep() {
        throw new UnsupportedOperationException();
    }

    static final void computeFinalConcentration(AutoFit af) {
        if (af == null) {
            throw new IllegalArgumentException();
        }

        StepMetric metric = new StepMetric("Concentration Finding Step");
        af.addStep(metric);

        // take the lowest bound
        // if it is zero or infinite, or is within the spectrum's noise boundaries then fail the fit
        // otherwise, set the compound's concentration to that
        double retval;

        if (af.countFitted() == 0) {
            metric.addMessage("no clusters have been fit");
            retval = 0.0;  // failure
        }
        else {
            double[] bounds = (double[])af.getValue(AutoFitKey.CONC_BOUNDS);
            assert (bounds != null);
            double minBound = Double.POSITIVE_INFINITY;

            // The minimum bound is the limiting cluster; an empty array leaves it infinite, which
            // the next test treats as failure.
            for (double b : bounds)
                if (b < minBound)
                    minBound = b;

            if ((minBound <= 0.0) || Double.isInfinite(minBound)) {
                metric.addMessage("max possible concentration is zero");
                retval = 0.0;
            }
            else if (isBelowNoise(af, minBound)) {
                metric.addMessage("concentration is too close to spectrum noise");
                retval = 0.0;
            }
            else
                retval = minBound;  // new concentration (mM)
        }

        assert (retval >= 0.0) && (! Double.isInfinite(retval));

        // A value of 0.0 is the failure signal, so the AutoFit is reset rather than set to zero.
        if (retval == 0.0) {
            metric.addMessage("final concentration:  unknown");
            af.reset();
        }
        else {
            metric.addMessage("final concentration: " + concentrationFormat.format(retval));
            af.setConcentration(Concentration.of(retval));
        }

        metric.stopTimer();
    }

    /**
     * Sets the shared compound's concentration and clusters as a side effect. For example, a noise
     * stdev of 0.5 gives a threshold of 5.0, so a residual of 4.2 counts as below noise and the
     * fit fails.
     */
    private static final boolean isBelowNoise(AutoFit af, double mMconc) {
        boolean retval = false;

        if (mMconc > 0.0) {
        // build shape at mMconc concentration
            Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
            SpectralAxis spec = (SpectralAxis)af.getValue(AutoFitKey.SPECTRUM);

            cpd.setConcentration(Concentration.of(mMconc));

            for (int i = 0; i < cpd.size(); ++i) {
                Cluster fc = af.getCluster(i);

                if (fc == null)
                    cpd.setCluster(i, Cluster.UNFIT);
                else
                    cpd.setCluster(i, fc);
            }

            CompoundSelectionShape csShape = new CompoundSelectionShape(cpd, spec, null, false);
            double rmsError = csShape.residual();

        // if residual is within 10x of noise, then it's below the noise for all practical purposes
            double detThresh = (Double)af.getValue(AutoFitKey.SPECTRUM_NOISE_STDEV_PTS);
            detThresh *= 10.0;
            assert (detThresh > 0.0);
            retval = (rmsError < detThresh);
        }

        return retval;
    }
}
