package bratenia.ccma.fit.steps;

import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.ConcentrationBound;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Top-level entry to autofit.  Can autofit a single compound given a spectrum, or can fit a whole
 * set of compounds to a spectrum.  For each compound, results are returned in an <tt>AutoFit</tt>
 * object, which reports the result and the steps taken to find it.
 */
public final class AutofitSolver
{
    /**
     * Finds the autofitted result for one compound given an acquired spectrum.
     *
     * @param compound the compound to be fit.
     * @param axis the spectral axis, which also holds the spectrum data.
     * @return a new autofit object holding the result for the given compound.
     */
    public static AutoFit autofit(Compound compound, SpectralAxis axis)
    {
        AutoFit result;
        // The concentration is cleared before the null checks, so a null compound fails here with
        // a NullPointerException rather than in the checks below.
        compound.setConcentration((Concentration) null);
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(axis.getData());
        Preconditions.checkNotNull(compound);

        // A compound with no peaks gets an empty result with no clusters, no steps and no
        // concentration.
        if (compound.getPeakCount() == 0)
        {
            result = new AutoFit(compound.getName(), 0);
        }
        else if (compound.getMethod() == AnalysisMethod.REGION_BASED)
        {
            // Region-based compounds get an ideal fit: a concentration found as if the compound
            // were peak based, and every cluster at its ideal position.
            result = prepare(compound, axis);

            // The method is switched to peak based only for the concentration estimate; the
            // finally block restores region based even if the calculation throws.
            try
            {
                compound.setMethod(AnalysisMethod.PEAK_BASED);
                Concentration conc = ConcentrationBound.calculateConcentration(axis, compound);
                // A zero concentration is replaced by 0.01 so a region-based compound always
                // leaves here with a nonzero concentration.
                result.setConcentration(conc.isZero() ? Concentration.of(.01) : conc);
            }
            finally
            {
                compound.setMethod(AnalysisMethod.REGION_BASED);
            }

            // Each cluster is placed at its ideal shift, the channel-map offset in points computed
            // by prepare.
            double[] idealTransforms = (double[])result.getValue(AutoFit.AutoFitKey.IDEAL_TRANSFORMS_PTS);
            compound.forEachCluster(i -> {
                result.setCluster(i, Cluster.of(idealTransforms[i], axis));
            });
            // Precomputed values hold the spectrum and a compound copy; clearing them keeps only
            // the result data alive.
            result.clearValues();
        }
        else
        {
            // The order matters: bounds use the fitted clusters, the final concentration uses the
            // bounds, and filtering works on that concentration.
            result = prepare(compound, axis);
            ClusterFitter.fitClusters(result);
            ConcentrationBoundsStep.computeBounds(result);
            ConcentrationFindingStep.computeFinalConcentration(result);
            FinalFilteringStep.runFinalFiltering(result);
            result.clearValues();
        }

        return result;
    }

    /**
     * A convenience routine that does some common initialization for autofit.  Arguments are
     * checked for correctness, and values that will be used in several steps are calculated and
     * stored in the returned autofit object (so they won't need to be recalculated later).
     *
     * @param compound the compound to be autofit; useful for apex positions
     * @param axis the corresponding spectral axis; useful for all relevant position and width details
     * @return an autofit result, prepared with the given data
     */
    private static AutoFit prepare(Compound compound, SpectralAxis axis)
    {
        Preconditions.checkArgument(axis != null);
        Preconditions.checkArgument(axis.getData() != null);
        Preconditions.checkArgument(compound != null);
        Preconditions.checkArgument(compound.getPeakCount() > 0);

        // The result is sized by cluster count, so every later setCluster index must be below
        // getClusterCount().
        AutoFit result        = new AutoFit(compound.getName(), compound.getClusterCount());
        StepMetric stepMetric = new StepMetric("Preparing Artifacts Step");
        result.addStep(stepMetric);

        // Steps work on a copy, so changes they make to the model do not reach the caller's
        // compound.
        result.setValue(AutoFit.AutoFitKey.COMPOUND, new Compound(compound));
        result.setValue(AutoFit.AutoFitKey.SPECTRUM,            axis);
        result.setValue(AutoFit.AutoFitKey.SPECTRUM_FUNCTION,   new FrequencyTransform(axis.getData()));
        result.setValue(AutoFit.AutoFitKey.SPECTRUM_NOISE_STDEV_PTS, SpectrumMath.estimateNoise(axis));

        // The axis is set on the caller's compound too, and the channel map is cleared further
        // down; prepare changes the compound it is given.
        compound.setSpectralAxis(axis);
        double[] transformsPPM = new double[compound.getClusterCount()];
        for (int i = 0; i < transformsPPM.length; i++)
        {
            // These positions are read while the channel map is still in place.
            transformsPPM[i] = compound.getClusterPosition(i);
        }

        // Without a channel map, the difference of positions is each cluster's shift.
        compound.setChannelMap(null);
        for (int i = 0; i < transformsPPM.length; i++)
        {
            transformsPPM[i] -= compound.getClusterPosition(i);
            // The shift is the mapped position minus the unmapped one, turned from ppm into
            // points; the sign is flipped so it is the offset to apply in points.
            transformsPPM[i]  = -1.0 * axis.convertAxisDelta(Unit.PPM, Unit.PTS, transformsPPM[i]);
        }
        result.setValue(AutoFit.AutoFitKey.IDEAL_TRANSFORMS_PTS, transformsPPM);

        stepMetric.stopTimer();
        return result;
    }

    /**
     * Automatically fits each compound out of a whole set of compounds.  Compounds are first
     * ranked by how well they can be fit (see <tt>FitScore</tt>), then fit in that order.
     *
     * @param compounds the compounds to fit.
     * @param axis the spectral axis of the compounds to fit to.
     * @param reporter progress indicator for Autofit
     * @param cancel for stopping Autofit prematurely
     * @return a mapping of compound ids to autofit objects, or an empty map if cancelled
     */
    public static Map<CompoundId, AutoFit> autofitAll(Set<Compound> compounds, SpectralAxis axis, Gauge reporter, CancelToken cancel)
    {
        Preconditions.checkNotNull(compounds);
        reporter = (reporter == null) ? Gauge.NULL_GAUGE : reporter;
        cancel   = (cancel   == null) ? CancelToken.NEVER : cancel;

        reporter.setValue(0);
        // Each compound counts twice: once when scored and once when fitted, so progress reaches
        // 1.0 only when both passes finish.
        int totalSteps = compounds.size() * 2;
        int currentStep = 0;

        // Rank all compounds by fitted peaks, fitted area, peak count and id, so that the
        // order is deterministic.
        SortedMap<FitScore, Compound> scoredCompounds = new TreeMap<>();
        for (Compound compound : compounds)
        {
            if (compound == null)
            {
                continue;
            }

            // Compounds that are not peak based get a zero score, so they sort after any
            // peak-based compound that fitted at least one peak.
            FitScore score = new FitScore(compound.getCompound(), 0, 0, 0.0);
            if (compound.getMethod() == AnalysisMethod.PEAK_BASED)
            {
                // Score how successfully autofit can fit a copy of the compound
                Compound copy    = new Compound(compound);
                // Scoring fits a copy, so the real compound keeps its state until the ranked pass
                // below.
                AutoFit score_me = autofit(copy, axis);
                score = scoreFit(copy, axis, score_me);
            }
            
            // Scores differing only in fields other than the id still differ by compound id, so no
            // compound overwrites another in the map unless ids are equal.
            scoredCompounds.put(score, compound);
            reporter.setValue((++currentStep) / (double)totalSteps);
            if (cancel.isCancelled())
            {
                break;
            }
        }

        // Fit the compounds in ranked order; each fitted compound is applied to the spectrum
        // data before the next one is fit.
        Map<CompoundId, AutoFit> result = new HashMap<>();
        for (Map.Entry<FitScore, Compound> checkThis : scoredCompounds.entrySet())
        {
            if (cancel.isCancelled())
            {
                break;
            }

            Compound   compound     = checkThis.getValue();
            AutoFit    fitResult    = autofit(compound, axis);
            CompoundId compoundId   = compound.getCompound();
            result.put(compoundId, fitResult);
            Concentration conc      = fitResult.getConcentration();

            // Fitted compounds are applied to the shared spectrum data so later compounds are fit
            // against what remains; with a single compound, or no concentration, the data is left
            // untouched.
            if (compounds.size() > 1 && conc != null && !conc.isZero())
            {
                buildPeakSet(compound, axis, fitResult).apply(true, new double[][] {axis.getData()});
            }

            reporter.setValue((++currentStep) / (double)totalSteps);
            if (cancel.isCancelled())
            {
                break;
            }
        }

        // Any cancellation, even after every fit, returns an empty map; the spectrum data may
        // already have been changed by applied compounds.
        return cancel.isCancelled() ? Collections.<CompoundId, AutoFit>emptyMap() : result;
    }

    /**
     * Whole-compound ranking used to order compounds in autofitAll.  The ordering has these tiers:
     * <ol>
     * <li>More fitted peaks first; in the event of ties...
     * <li>Bigger fitted area first; in the event of ties...
     * <li>More peaks first; in the event of ties...
     * <li>Order of the compound ids
     * </ol>
     * The data is calculated from the results of autofitting each compound.
     */
    private static class FitScore implements Comparable
    {
        final public int fitCount;
        final public double area;
        final public int peakCount;
        final public CompoundId compound;

        public FitScore(CompoundId compound, int peakCount, int fitCount, double area)
        {
            Preconditions.checkArgument(compound != null);
            Preconditions.checkArgument(fitCount >= 0);
            Preconditions.checkArgument(peakCount >= 0);

            this.peakCount = peakCount;
            this.fitCount  = fitCount;
            this.area      = area;
            this.compound   = compound;
        }

        /**
         * Compares by fitted peaks, then area, then peak count, then compound id.
         *
         * @param other the score to compare with
         * @return -1 if this comes first in the ordering, 1 if other does, 0 if they tie
         */
        public int compareWith(FitScore other)
        {
            // The difference is held as a double so that area differences below 1 are not
            // truncated before the sign is taken.
            double compared = fitCount - other.fitCount;
            compared = compared == 0.0 ? area      - other.area      : compared;
            compared = compared == 0.0 ? peakCount - other.peakCount : compared;
            // Only the sign of the id comparison matters, so any compareTo magnitude works.
            compared = compared == 0.0 ? compound.compareTo(other.compound) : compared;

            // Larger values sort first
            return compared > 0.0 ? -1 : (compared < 0.0 ? 1 : 0);
        }

        @Override
        public boolean equals(Object other)
        {
            boolean result = false;
            if (other instanceof FitScore)
            {
                FitScore score  = (FitScore)other;
                result = fitCount  == score.fitCount
                      && area      == score.area
                      && peakCount == score.peakCount
                      && compound.equals(score.compound);
            }
            return result;
        }

        @Override
        public int hashCode()
        {
            // Area is cast to int before the multiply, so areas differing by less than 1 can share
            // a hash; equal scores still always hash equally.
            return compound.hashCode() + peakCount + fitCount * 13 + (int)area * 1000;
        }

        @Override
        public String toString()
        {
            return "[FitScore for " + compound.getName() + ": fit " + fitCount + "/" + peakCount
                                    + " peaks, " + ((int)(area * 1000))/1000.0 + " sa]";
        }

        @Override
        public int compareTo(Object other)
        {
            return compareWith((FitScore)other);
        }
    }

    /**
     * Calculates how well autofit did at autofitting the given compound.
     *
     * @param compound the compound to be judged
     * @param axis the spectral axis of the compound to be judged
     * @param autofit the autofit result corresponding to the above compound
     * @return the score of the fit
     */
    private static FitScore scoreFit(Compound compound, SpectralAxis axis, AutoFit autofit)
    {
        Preconditions.checkArgument(compound != null);
        Preconditions.checkArgument(axis != null);
        Preconditions.checkArgument(autofit != null);

        int fitCount = 0;
        double area  = 0;
        final Concentration conc = autofit.getConcentration();
        if (conc != null && !conc.isZero())
        {
            // The copy's axis, concentration and clusters are set from the fit so peak heights and
            // widths reflect the fitted state.
            compound.setSpectralAxis(axis);
            compound.setConcentration(conc);
            for (int i = 0; i < compound.getClusterCount(); i++)
            {
                Cluster cluster = autofit.getCluster(i);
                if (cluster != null)
                {
                    compound.setCluster(i, cluster);
                    // Fitted count is in peaks, not clusters: each fitted cluster adds all its
                    // peaks.
                    fitCount += ((ClusteredCompound)compound).getClusterSize(i);

                    for (int j = 0; j < ((ClusteredCompound)compound).getClusterSize(i); j++)
                    {
                        final double peakArea = DistributionFactory.area(compound.getPeakHeight(i, j),
                                                                         compound.getPeakWidth(i, j));
                        area += peakArea;
                    }
                }
            }
        }

        // With no concentration the score has zero fitted peaks and area, so it ranks by peak
        // count and then id.
        return new FitScore(compound.getCompound(), compound.getPeakCount(), fitCount, area);
    }

    /**
     * Builds a CompoundSelectionShape from a compound and an autofit object, selecting every
     * peak of every fitted cluster.
     *
     * @param compound the compound to use for model
     * @param axis the spectral axis to use for coordinates
     * @param autofit the autofit object that has all compound model data
     * @return a CompoundSelectionShape for and from the given objects
     */
    private static CompoundSelectionShape buildPeakSet(Compound compound, SpectralAxis axis, AutoFit autofit)
    {
        Preconditions.checkArgument(compound != null);
        Preconditions.checkArgument(axis != null);
        Preconditions.checkArgument(autofit != null);

        final Concentration concentration = autofit.getConcentration();
        final Set<ClusterIndex> selectedPeaks = new HashSet<>();

        // If no concentration was found, nothing is selected.
        if (concentration != null && !concentration.isZero())
        {
            // This mutates the compound passed in, which in autofitAll is the caller's compound,
            // so fitted clusters and concentration are written back to it.
            compound.setSpectralAxis(axis);
            compound.setConcentration(concentration);
            for (int i = 0; i < compound.getClusterCount(); i++)
            {
                Cluster cluster = autofit.getCluster(i);
                if (cluster != null)
                {
                    compound.setCluster(i, cluster);
                    for (int j = 0; j < ((ClusteredCompound)compound).getClusterSize(i); j++)
                    {
                        selectedPeaks.add(new ClusterIndex(i, j));
                    }
                }
            }
        }

        // An empty selection is still returned when there is no concentration; callers apply only
        // when a concentration exists.
        return new CompoundSelectionShape(compound, axis, selectedPeaks, true);
    }
}
