/*
 * Runs as the last pass. It unfits clusters whose spectrum over their slice is not positive, or is
 * more than three times the compound model at the current concentration. If none are left it
 * cancels the whole fit, and it always logs the remaining fit cluster indices.
 */
package bratenia.ccma.fit.steps;

import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.fit.steps.AutoFit.AutoFitKey;
import bratenia.ccma.fit.steps.AutofitPeaks.SliceRegion;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.Curve;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

final class FinalFilteringStep {
    private FinalFilteringStep() {
        throw new UnsupportedOperationException();
    }

    static final void runFinalFiltering(AutoFit af) {
        if (af == null) {
            throw new IllegalArgumentException();
        }

        StepMetric step = new StepMetric("Final Filtering Step");
        af.addStep(step);

    // unfit severely underfit clusters
        if (af.countFitted() > 0) {
            // Filtering is skipped when nothing is fit, since there is no concentration to build a
            // model from.
            unfitUnderfitClusters(af);

            if (af.countFitted() == 0) {
                step.addMessage("no fit clusters left; cancelling entire fit");
                // A null concentration is what the assertion checks as the unfit state.
                af.setConcentration(null);
                assert (af.isUnfit());
            }
        }

        // Still runs after cancellation, so the message may list no clusters.
        List<Integer> fitclusters = Lists.newArrayList();

        for (int i = 0; i < af.clusterCount(); ++i)
            if (af.getCluster(i) != null)
                fitclusters.add(Integer.valueOf(i));

        step.addMessage("final fit clusters: " + Joiner.on(", ").join(fitclusters));
        step.stopTimer();
    }

    private static final void unfitUnderfitClusters(AutoFit af) {
        // Example: summed detections of 7.5 against a model of 2.0 give a ratio of 3.75, which is
        // above 3.0, so the cluster is unfit.
        final double badRatio = 3.0;

    // unfit a cluster when the spectrum over its slice exceeds the model by more than badRatio
        Compound cpd = (Compound)af.getValue(AutoFitKey.COMPOUND);
        // Uses the AutoFit's current concentration so that model values are at the final scale.
        cpd.setConcentration(af.getConcentration());

        int numClusters = cpd.size();

        for (int i = 0; i < numClusters; ++i) {
            Cluster fc = af.getCluster(i);

            if (fc == null)
                fc = Cluster.UNFIT;

            cpd.setCluster(i, fc);
        }

        SpectralAxis spec = (SpectralAxis)af.getValue(AutoFitKey.SPECTRUM);
        // The model is built once before the loop, so clusters unfit during the loop still count
        // in the model used for later clusters.
        Curve mathmodel = new CompoundSelectionShape(cpd, spec, null, true);
        double[] overfits = (double[])af.getValue(AutoFitKey.OVERFITS_PTS);
        SliceRegion[] slicers = (SliceRegion[])af.getValue(AutoFitKey.SLICES);
        Curve detcurve = (Curve)af.getValue(AutoFitKey.SPECTRUM_FUNCTION);
        double[] locs;
        FilterCallback cb = new FilterCallback();

        for (int clustidx = 0; clustidx < cpd.size(); ++clustidx) {
            if (af.getCluster(clustidx) != null) {
                locs = AutofitPeaks.findPeaks(af, cb, clustidx);  // get the location of critical points for this cluster
                SliceRegion slicer = slicers[clustidx];
                IntRange range = slicer.sliceFor(locs);
                double det = 0.0;
                double mod = 0.0;

                // Only indices inside the slice are summed; the overfit is subtracted at each
                // point without clamping, so det can fall to zero or below.
                for (int i = 0; i < locs.length; ++i) {
                    if (range.contains(i)) {
                        mod += mathmodel.valueAt(locs[i]);
                        det += (detcurve.valueAt(locs[i]) - overfits[clustidx]);
                    }
                }

                boolean killIt = false;

                if ((cpd.getCcid() == 37L) && (new Range(8.0, 9.0).contains(cpd.getOffset(clustidx))))
                    killIt = false;  // compound 37 clusters between 8 and 9 are never unfit
                else if ((det <= 0.0) || (mod <= 0.0))
                    killIt = true;
                else if ((det / mod) > badRatio)
                    killIt = true;

                if (killIt) {
                    // Clearing the cluster on the AutoFit lowers the countFitted value that
                    // runFinalFiltering checks next.
                    af.setCluster(clustidx, null);
                    af.lastStep().addMessage("unfitting cluster " + clustidx + "; severely underfit");
                }
            }
        }
    }

    /**
     * Same as the bounds step's callback: it keeps only peak positions as keys.
     */
    private static final class FilterCallback implements AutofitPeaks.PeakAdder {
        @Override
        public void add(Map m, double pt, double broadness, boolean isPartialPt) {
            m.put(pt, null);
        }
    }
}
