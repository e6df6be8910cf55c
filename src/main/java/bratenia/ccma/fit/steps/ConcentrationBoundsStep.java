/*
 * Computes, for each cluster of the compound being fit, an upper bound on the concentration the
 * spectrum can support, and stores the array on the AutoFit under CONC_BOUNDS. computeBounds
 * registers a StepMetric, then sends each cluster to fitClusterBound or unfitClusterBound. Both
 * helpers load the compound with the current clusters at a probe concentration of 1.0 and find
 * critical points through AutofitPeaks.findPeaks. They then compare spectrum values at those
 * points with model heights: fit clusters average the ratio over their slice, while unfit clusters
 * keep the best minimum ratio over a scan of shifts. excludeWaterPeakClusters runs last; it leaves
 * every compound cluster as UNFIT and may raise water-region bounds to infinity.
 */
package bratenia.ccma.fit.steps;

import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.fit.steps.AutoFit.AutoFitKey;
import bratenia.ccma.fit.steps.AutofitPeaks.SliceRegion;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.workload.Curve;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Map;

final class ConcentrationBoundsStep {
    /**
     * Formats bounds in mmol per litre for the step messages only.
     */
    private static final ConcentrationFormat concentrationFormat = new ConcentrationFormat(ConcUnit.MMOL_PER_LITRE);
    /**
     * One shared callback instance is enough because it keeps no state of its own.
     */
    private static final AutofitPeaks.PeakAdder boundsCallback = new BoundsCallback();

    private ConcentrationBoundsStep() {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires a non-null AutoFit whose COMPOUND value is a Compound; the bounds array has one
     * entry per compound cluster, and every entry stays 0.0 when nothing has been fit.
     */
    static final void computeBounds(AutoFit af) {
        if (af == null) {
            throw new IllegalArgumentException();
        }

        StepMetric step = new StepMetric("Concentration Bounds Step");
        // The helpers write their warnings through af.lastStep(), so this step is registered
        // before any per-cluster work.
        af.addStep(step);

        Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
        double[] bounds = new double[cpd.size()];

        if (af.countFitted() == 0) {  // special case if no fits found
            step.addMessage("no clusters have been fit; skipping this step");
        }
        else {
            int numClusters = cpd.size();

            for (int i = 0; i < numClusters; ++i) {
                // A non-null Cluster on the AutoFit marks the cluster as fit; the same test picks
                // the helper and the "(fit)" or "(unfit)" tag.
                boolean isFit = (af.getCluster(i) != null);

                if (isFit)
                    bounds[i] = fitClusterBound(af, i);
                else
                    bounds[i] = unfitClusterBound(af, i);

                step.addMessage("cluster " + i + " upper bound = " +
                                concentrationFormat.format(bounds[i]) + " mM " +
                                (isFit ? "(fit)" : "(unfit)"));
            }
        }

        // Runs in both branches and after every bound is set, because it may overwrite entries.
        excludeWaterPeakClusters(af, bounds);

        // ConcentrationFindingStep reads this array back and takes its minimum.
        af.setValue(AutoFitKey.CONC_BOUNDS, bounds);

        step.stopTimer();
    }

    // upper concentration bound of a fit cluster, from its critical points at the probe concentration
    private static final double fitClusterBound(AutoFit af, int clusterIdx) {
        // Only computeBounds calls this, and only after checking that the cluster is fit.
        if (af.getCluster(clusterIdx) == null)  // by contract, should never occur!
            throw new IllegalStateException("unfit clusters not allowed!");

        // With a probe of 1.0, heights are model values at unit concentration, so a spectrum value
        // of 4.0 over a height of 2.0 gives a bound of 2.0 mM.
        final double probeConc = 1.0;
        Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
        cpd.setConcentration(Concentration.of(probeConc));

    // clear current math model
        int numClusters = cpd.size();

        // Every cluster is loaded into the compound, with unfit ones as Cluster.UNFIT, so the
        // compound matches the current fit before peaks are found and converted.
        for (int i = 0; i < numClusters; ++i) {
            Cluster fc = af.getCluster(i);

            if (fc == null)
                fc = Cluster.UNFIT;

            cpd.setCluster(i, fc);
        }

        double maxConc = 0.0;
        StepMetric metric = af.lastStep();

        // A null or empty result means there are no critical points; the bound then stays 0.0.
        double[] locs = AutofitPeaks.findPeaks(af, boundsCallback, clusterIdx);
        boolean locsOk = (locs != null) && (locs.length != 0);

        if (! locsOk)
            metric.addMessage("warning: cluster " + clusterIdx + " has no critical locs");
        else {
            // Only heights[0] is checked below; the overfit offset and slice region passed on are
            // looked up by clusterIdx in the OVERFITS_PTS and SLICES arrays.
            double[] heights = AutofitPeaks.convertPoints(af, locs);

            if (heights[0] == 0.0)
                metric.addMessage("warning: cluster " + clusterIdx + " has no critical height");
            else {
                // scale down by probe concentration
                double maxConcAtProbePt =
                    maxConcentrationForSlice(af, locs, heights, probeConc,
                                             ((double[])af.getValue(AutoFitKey.OVERFITS_PTS))[clusterIdx],
                                             ((SliceRegion[])af.getValue(AutoFitKey.SLICES))[clusterIdx]);
                maxConc = maxConcAtProbePt / probeConc;
            }
        }

        return maxConc;
    }

    /**
     * Computes the bound for a cluster with no fit: its ppm range is turned into point offsets
     * about the cluster offset, and scanBoundRange keeps the best bound over those shifts.
     */
    private static final double unfitClusterBound(AutoFit af, int clusterIdx) {
        final double probeConc = 1.0;
        Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
        Spectrum spec = (Spectrum)af.getValue(AutoFitKey.SPECTRUM);

        cpd.setConcentration(Concentration.of(probeConc));

    // clear current math model
        int numClusters = cpd.size();

        for (int i = 0; i < numClusters; ++i) {
            Cluster fc = af.getCluster(i);

            if (fc == null)
                fc = Cluster.UNFIT;

            cpd.setCluster(i, fc);
        }

        // Forces the cluster being bounded to UNFIT whatever the loop above assigned.
        cpd.setCluster(clusterIdx, Cluster.UNFIT);

        double maxConc = 0.0;
        Range pprange = cpd.getRange(clusterIdx);

        // An empty range gives an infinite bound, which ConcentrationFindingStep treats as failure
        // only if every bound is infinite.
        if (pprange.isEmpty()) // assume infinite
            maxConc = Double.POSITIVE_INFINITY;
        else {
            double offset = cpd.getOffset(clusterIdx);
            // Each range end is measured from the cluster offset, converted from a ppm delta to
            // points and negated; for example, a lower end of 3.1 with an offset of 3.0 converts a
            // delta of 0.1 ppm.
            double lowerPoint = -1.0 * spec.convertAxisDelta(Unit.PPM, Unit.PTS, pprange.lower().doubleValue() - offset);
            double upperPoint = -1.0 * spec.convertAxisDelta(Unit.PPM, Unit.PTS, pprange.upper().doubleValue() - offset);
            StepMetric metric = af.lastStep();

            double[] locs = AutofitPeaks.findPeaks(af, boundsCallback, clusterIdx);
            boolean locsOk = (locs != null) && (locs.length != 0);

            if (! locsOk)
                metric.addMessage("warning: cluster " + clusterIdx + " has no critical locs");
            else {
                double[] heights = AutofitPeaks.convertPoints(af, locs);

                if (heights[0] == 0.0)
                    metric.addMessage("warning: cluster " + clusterIdx + " has no critical height");
                else
                    maxConc = scanBoundRange(af, upperPoint, lowerPoint, locs, heights, probeConc);
            }
        }

        return maxConc;
    }

    // averages the ratio of spectrum height to critical height over the cluster's slice
    private static final double maxConcentrationForSlice(AutoFit af,
                                                         double[] locs, double[] heights, double probeConc,
                                                         double overfit, SliceRegion slicer) {
        // Preconditions: no null arguments, equal locs and heights lengths, and a positive probe
        // concentration.
        Preconditions.checkNotNull(af);
        Preconditions.checkNotNull(locs);
        Preconditions.checkNotNull(heights);
        Preconditions.checkNotNull(slicer);
        Preconditions.checkArgument(locs.length == heights.length);
        Preconditions.checkArgument(probeConc > 0.0);

        Curve spectrumCv = (Curve)af.getValue(AutoFitKey.SPECTRUM_FUNCTION);
        // The slice is an index range into locs and heights, and the loop covers both ends
        // inclusively.
        IntRange range = slicer.sliceFor(locs);
        int numPts = range.size();
        int rangeLow = range.lower();
        int rangeHigh = range.upper();
        double totalRatio = 0.0;

        for (int i = rangeLow; i <= rangeHigh; ++i) {
            double height = heights[i];

            // A single non-positive height in the slice discards the whole slice: the sum is reset
            // and the result becomes 0.0.
            if (height <= 0.0) {
                totalRatio = 0.0;
                break;
            }

            double detVal = spectrumCv.valueAt(locs[i]);
            // Example: a spectrum value of 5.0 with an overfit of 1.0 over a height of 2.0 adds a
            // ratio of 2.0.
            detVal = Math.max(0.0, detVal - overfit);  // in case goes negative
            totalRatio += (detVal / height);
        }

        // An empty slice gives 0.0; otherwise the result is the mean, so ratios of 2.0 and 4.0
        // give 3.0, times the probe of 1.0.
        if (numPts == 0) // can that happen?!
            totalRatio = 0.0;
        else
            totalRatio /= numPts;

        return probeConc * totalRatio;
    }

    /**
     * Throws if highVal is below lowVal. Equal values give a single evaluation; otherwise it steps
     * by 1.0 from lowVal while the value stays at or below highVal, keeping the maximum, which
     * starts at 0.0. For example, -2.5 to 0.5 evaluates -2.5, -1.5, -0.5 and 0.5.
     */
    private static final double scanBoundRange(AutoFit af, double lowVal, double highVal,
                                               double[] locs, double[] heights, double probeConc) {
        if (highVal < lowVal)
            throw new IllegalArgumentException();

        double boundVal;

        if (highVal == lowVal)  // a nil scan
            boundVal = boundAtConcentration(af, highVal, locs, heights, probeConc);
        else {
            boundVal = 0.0;

            for (double val = lowVal; val <= highVal; val += 1.0) {
                double next = boundAtConcentration(af, val, locs, heights, probeConc);

                if (next > boundVal)
                    boundVal = next;
            }
        }

        return boundVal;
    }

    /**
     * The concentration argument is added to each critical location as a shift in points. The
     * result is the smallest ratio of the clamped spectrum value to the height, times probeConc.
     */
    private static final double boundAtConcentration(AutoFit af, double concentration,
                                                     double[] locs, double[] heights, double probeConc) {
        if ((af == null) || (locs == null) || (heights == null) ||
            (locs.length != heights.length) || (probeConc <= 0.0))
        {
            throw new IllegalArgumentException();
        }

        Curve spectrumCv = (Curve)af.getValue(AutoFitKey.SPECTRUM_FUNCTION);
        int numPts = locs.length;
        double minRatio = Double.POSITIVE_INFINITY;

        for (int i = 0; i < numPts; ++i) {
            double height = heights[i];

            // A single non-positive height makes the whole evaluation yield 0.0.
            if (height <= 0.0) {
                minRatio = Double.POSITIVE_INFINITY;
                break;
            }

            double detVal = spectrumCv.valueAt(locs[i] + concentration);
            detVal = Math.max(0.0, detVal);
            double scaledBound = (detVal / height);
            assert scaledBound >= 0.0;

            if (scaledBound < minRatio)
                minRatio = scaledBound;
        }

        double retval = minRatio;

        // The minimum is infinite only with no points or a non-positive height, and both cases map
        // to 0.0.
        if (Double.isInfinite(minRatio))  // needed?
            retval = 0.0;

        assert retval >= 0.0;
        return (probeConc * retval);  // scale back to actual
    }

    /**
     * Resets every compound cluster to UNFIT. It then counts clusters whose offset lies in
     * waterRange, whether fit or not, and fit clusters outside it. When there is at least one
     * water cluster and at least two other fit clusters, the water bounds become infinite, so they
     * can never be the minimum.
     */
    private static final void excludeWaterPeakClusters(AutoFit af, double[] bounds) {
        Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
        int numClusters = cpd.size();

    // exclude clusters near the water peak when at least two other clusters are fit
        for (int i = 0; i < numClusters; ++i)
            cpd.setCluster(i, Cluster.UNFIT);

        Range waterRange = new Range(4.4, 5.3);
        int numWaterClusters = 0;
        int numOtherClusters = 0;

        for (int i = 0; i < cpd.size(); ++i)
            if (waterRange.contains(cpd.getOffset(i)))
                ++numWaterClusters;
            else if (af.getCluster(i) != null)
                ++numOtherClusters;

        if ((numWaterClusters > 0) && (numOtherClusters >= 2)) { // need at least 2 for this
            for (int i = 0; i < cpd.size(); ++i) {
                if (waterRange.contains(cpd.getOffset(i))) {
                    af.lastStep().addMessage("ignoring cluster " + i + "; too close to water peak");
                    bounds[i] = Double.POSITIVE_INFINITY;
                }
            }
        }
    }

    /**
     * Records each peak position as a map key with a null value and ignores broadness and the
     * partial flag.
     */
    private static final class BoundsCallback implements AutofitPeaks.PeakAdder {
        @Override
        public void add(Map m, double pt, double broadness, boolean isPartialPt) {
            m.put(pt, null);
        }
    }
}
