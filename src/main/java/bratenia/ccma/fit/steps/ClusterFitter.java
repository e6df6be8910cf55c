/*
 * Fits a transform level to each cluster of the compound held by an AutoFit, and to each group of
 * clusters whose ranges overlap. fitClusters drives the work. clusterGroups builds the groups, and
 * every cluster is then parked at TRANSFORM_MAX. Each group in turn is lowered to TRANSFORM_MIN,
 * so only it is active while a reference slice of points is sampled and slid across a range of
 * point offsets. fitSlice tries the full slice, then the full slice with an overlap baseline from
 * computeOverlap, then its left and right parts; findCutPoint scans offsets with scoreCut and
 * keeps the dip nearest the group's ideal position. The fitted clusters, slice regions and
 * per-cluster overlap levels are written back into the AutoFit, which is the state all methods
 * share.
 */
package bratenia.ccma.fit.steps;

import static bratenia.ccma.core.values.Cluster.TRANSFORM_MIN;

import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.fit.steps.AutofitPeaks.SliceRegion;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.math.ArrayStats;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class ClusterFitter {
   

    
    /**
     * One sampler is shared by every call. It is passed to AutofitPeaks.findPeaks to choose which
     * points around each peak make up a reference slice, and it holds no state.
     */
    private static final AutofitPeaks.PeakAdder pointSampler = new PointSampler();

    // level that moves a cluster out of the way while another group is fitted
    private static final Cluster TRANSFORM_MAX = Cluster.of(9.9999999E07);


    
    /**
     * Always throws, so the class cannot be instantiated, not even through reflection.
     */
    private ClusterFitter() {
        throw new UnsupportedOperationException();
    }


    
    /** Finds a transform for every cluster and overlap group of the compound,
     * then stores the slice regions and overlap levels in autofit.
     */
    static final void fitClusters(AutoFit autofit) {

        Preconditions.checkNotNull(autofit);
        // The metric is added to autofit before any work starts, so its messages, and its timer
        // stopped at the end, cover this whole step.
        final StepMetric      fp = new StepMetric("Transforms Finding Step");
        
        autofit.addStep(fp);

        // put everybody to the top.
        final Compound compound = (Compound) autofit.getValue(AutoFit.AutoFitKey.COMPOUND);
        // Groups list the single clusters first, then the overlap groups. clusterGroups leaves
        // every cluster at TRANSFORM_MIN, which the loop below overrides by parking all of them.
        final List<Integer[]> groups = clusterGroups(compound);
        compound.setUnit(Concentration.of(1.0));
        final int nOrig = compound.size();
        for (int c = 0; c < nOrig; c++)
            compound.setLevel(c, TRANSFORM_MAX);
        final SpectralAxis xaxis = (SpectralAxis) autofit.getValue(AutoFit.AutoFitKey.SPECTRUM);
        final SliceRegion[] srs = new SliceRegion[nOrig];
        
        for (final Integer[] group : groups) {
            // activate current group.
            for (final Integer glom : group)
                compound.setLevel(glom, TRANSFORM_MIN);
 
            // compute range (global coords, ppm)          
            final Range grange = clusterRange(compound, group);
            
            // A group with an empty range, or one wider than the whole spectrum in ppm, is parked
            // again and skipped. setCluster is never called for it here.
            if (grange.isEmpty() || grange.width() > xaxis.getSpectralWidthPpm()) {
                for (final Integer glom : group)
                    compound.setLevel(glom, TRANSFORM_MAX);
                continue;
            }
            
            // make reference slice
            final double[] slice = AutofitPeaks.findPeaks(autofit, pointSampler, group);
            // The ppm bounds are converted to point deltas and negated, so the upper bound gives
            // the low end of the scan and the lower bound the high end. They are passed to
            // fitSlice in that swapped order, which checks lo_pts <= hi_pts. Example: a range of
            // -0.2 to 0.3 ppm at 10 points per ppm gives rangesta 2 and rangeend -3, so offsets -3
            // to 2 are scanned.
            double rangesta = -1d * xaxis.convertAxisDelta(Unit.PPM, Unit.PTS, grange.lower().doubleValue());
            double rangeend = -1d * xaxis.convertAxisDelta(Unit.PPM, Unit.PTS, grange.upper().doubleValue()); 
            // With no slice points nothing is fitted, but the group still reaches the reset at the
            // end of the loop.
            if (slice == null || slice.length == 0) {
                fp.addMessage("can't build crit locs for cluster " + Joiner.on(", ").join(group));
            }
            else {
                double[] critHghts = AutofitPeaks.convertPoints(autofit, slice);
                // Only the first converted height is tested for 0.
                if (critHghts[0] == 0d) {
                    fp.addMessage("can't build crit heights for cluster " + Joiner.on(", ").join(group));
                    // This continue skips the reset below, so the group is parked here first.
                    for (final Integer glom : group)
                        compound.setLevel(glom, TRANSFORM_MAX);
                    continue;
                }
                
                // compute average of ideal transform positions
                final double[] ideal_pts = new double[group.length];
                for (int gi = 0; gi < ideal_pts.length; gi++) 
                    ideal_pts[gi] = ((double[])autofit.getValue(AutoFit.AutoFitKey.IDEAL_TRANSFORMS_PTS))[group[gi]];
                final double ideal_pt = ArrayStats.mean(ideal_pts);
                
                // compute best transform and slide candidate within group range
                final boolean expectSides = countPeaks(autofit, slice, group[0]) >= 3;
                Object[] results = fitSlice(autofit, group, rangeend, rangesta, ideal_pt, slice, critHghts, expectSides);
                // A null result leaves the group without a new transform and adds no message.
                if (results != null) {
                    double xPt = (Double)results[0];
                    Cluster xform = Cluster.of(xPt, xaxis);
                    Cluster ideal = Cluster.of(ideal_pt, xaxis);
                    // Every member gets the same transform and slice region. Overlap groups come
                    // after the single clusters, so a successful group fit replaces each member's
                    // single fit.
                    for (int gl : group) {
                        autofit.setCluster(gl, xform);
                        srs[gl] = (SliceRegion) results[1];
                    }
                    // steps messages
                    if (group.length == 1) {
                        fp.addMessage("fit cluster " + group[0] + " (slice: " + srs[group[0]] + ", xform: " + xform + ", ideal: " + ideal + ")");
                    }
                    else {
                        fp.addMessage("fit clusters " + Joiner.on(", ").join(group) + " (slice: " + srs[group[0]] + ", xform: " + xform + ", ideal: " + ideal + ")");
                    }
                }
            }
            
            // reset current group.
            for (final Integer glom : group)
                compound.setLevel(glom, TRANSFORM_MAX);
        }

        // overlap level of every group at its fitted transforms
        final double[] hdlapts = new double[nOrig];
        // Each group is reactivated at its fitted transforms to measure its overlap level, then
        // parked again. A cluster that is also in an overlap group keeps that group's value,
        // because those groups are processed after the single ones.
        for (final Integer[] group : groups) {
            for (final Integer glom : group)
                compound.setLevel(glom, autofit.getCluster(glom));
            
            final double overlap = computeOverlap(autofit, group, null);
            for (final Integer glom : group) {
                hdlapts[glom] = overlap;
                compound.setLevel(glom, TRANSFORM_MAX);
            }
        }
        
        // update
        autofit.setValue(AutoFit.AutoFitKey.SLICES, srs);
        autofit.setValue(AutoFit.AutoFitKey.OVERFITS_PTS, hdlapts);

        // No slices fitted?
        if (autofit.countFitted() == 0)
            fp.addMessage("couldn't fit any clusters");
        
        fp.stopTimer();
    }
    
    
    
    /**Returns instance of double,SliceRegion or null if no acceptable slide 
     * found.*/
    static final private Object[] fitSlice(AutoFit autofit, Integer[] group, 
                    double lo_pts, double hi_pts, double gctr_pt, double[] slice, double[] critHghts, boolean expectSides) {
        Preconditions.checkNotNull(autofit);
        Preconditions.checkNotNull(slice);
        Preconditions.checkNotNull(critHghts);
        Preconditions.checkArgument(lo_pts <= hi_pts);
        
        // The FULL region with no baseline is tried first. The other attempts run only while no
        // cut point has been found.
        SliceRegion best_sr = SliceRegion.FULL;
        Double      best_ctp = findCutPoint(autofit, lo_pts, hi_pts, gctr_pt, slice, critHghts, SliceRegion.FULL, 0d);

        // The second FULL attempt runs only when the slice splits into more than one run of
        // points. It subtracts the group's overlap level as a baseline from the curve before
        // scoring.
        if (best_ctp == null && countPeaks(autofit, slice, -1) > 1) {
            // FULL with no scaled overlap failed, count peaks and allow for scaled overlap
            final double hdla = computeOverlap(autofit, group, null);
            best_ctp = findCutPoint(autofit, lo_pts, hi_pts, gctr_pt, slice, critHghts, SliceRegion.FULL, hdla);
        }
        
        if (best_ctp == null && expectSides) {
            // FULL, with or without scaled overlap, failed, check side parts if we expect them
            Double l_ctp = findCutPoint(autofit, lo_pts, hi_pts, gctr_pt, slice, critHghts, SliceRegion.LEFT, 0d);
            Double r_ctp = findCutPoint(autofit, lo_pts, hi_pts, gctr_pt, slice, critHghts, SliceRegion.RIGHT, 0d);

            // If only one side yields a cut point, that side wins. If neither does, RIGHT is taken
            // with a null point, so null is returned. When both succeed, the smaller offset wins,
            // and a tie goes to LEFT.
            if (l_ctp == null) {
                best_sr = SliceRegion.RIGHT;
                best_ctp = r_ctp;
            }
            else if (r_ctp == null) {
                best_sr = SliceRegion.LEFT;
                best_ctp = l_ctp;
            }
            else {
                best_ctp = Math.min(l_ctp, r_ctp);
                best_sr = (best_ctp.doubleValue() == l_ctp.doubleValue()) ? SliceRegion.LEFT : SliceRegion.RIGHT;
            }
        }

        return (best_ctp == null) ? null : new Object[] {best_ctp, best_sr};
    }

    
    
    static final private Double findCutPoint(AutoFit autofit, double lo_pts, 
                    double hi_pts, double gctr_pt, double[] slice, double[] critHghts,
                    SliceRegion sr, double hdla) {
        
        Preconditions.checkNotNull(autofit);
        Preconditions.checkNotNull(sr);
        Preconditions.checkNotNull(slice);
        Preconditions.checkNotNull(critHghts);
        Preconditions.checkArgument(lo_pts <= hi_pts);

        // A zero-width range allows only one offset, so it is returned without scoring.
        if (lo_pts == hi_pts)
            return lo_pts;
        
        // a score at or below this marks a candidate dip
        final double THRESHOLD_MINSCORE = 0.15d;
        final double THRESHOLD_BAD = 1d; // worst possible score
        
        // srange holds the indexes of the slice points the region covers. scoreCut fits the scale
        // inside it and checks for crossings outside it.
        final IntRange srange = sr.sliceFor(slice);    
        final DistanceOrderedSet cps = new DistanceOrderedSet(gctr_pt);
        boolean insidePeak = false;
        double bestScore = THRESHOLD_BAD;
        double bestCand = 0d;
        
        // compute cut candidates
        for (double xOff = lo_pts; xOff <= hi_pts; xOff += 1d) {
            final double score = scoreCut(autofit, xOff, slice, critHghts, srange, hdla);
            if (score <= THRESHOLD_MINSCORE) {
                insidePeak = true;
                if (score < bestScore) {
                    bestScore = score;
                    bestCand = xOff;
                }
            }
            else if (insidePeak) {
                // isAboveNoiseFloor returns true when the curve at the candidate is below ten
                // times the noise level, so such candidates are dropped.
                if (!isAboveNoiseFloor(autofit, slice, bestCand))
                    cps.add(bestCand);
                insidePeak = false;
                bestScore = THRESHOLD_BAD;
                bestCand = 0d;
            }
        }
        // a dip still open at the end of the range
        if (insidePeak && !isAboveNoiseFloor(autofit, slice, bestCand))
            cps.add(bestCand);
        if (cps.isEmpty())
            return null;

        // refine around the candidate nearest the group centre in 0.1 point steps
        double result = cps.first();
        // The refinement window is clamped to lo_pts and hi_pts. Because bestScore restarts at 1,
        // the unrefined candidate is kept only when no step in the window scores below 1.
        bestScore = THRESHOLD_BAD;
        final double start = Math.max(result - 0.5, lo_pts);
        final double stop = Math.min(result + 0.5, hi_pts);
        for (double cover = start; cover <= stop; cover += 0.1) {
            final double score = scoreCut(autofit, cover, slice, critHghts, srange, hdla);
            if (score < bestScore) {
                bestScore = score;
                result = cover;
            }
        }

        return result;
    }

    
    /**
     * Only a compound with exactly one cluster that has exactly one peak can yield true. The curve
     * is read at the slice mean shifted by the cut.
     */
    static private boolean isAboveNoiseFloor(AutoFit autofit, double[] slice, double cut) {
        boolean result = false;
        final Compound compound = (Compound) autofit.getValue(AutoFit.AutoFitKey.COMPOUND);
        if(    compound.size() == 1
            && ((ClusteredCompound) compound).peakCount((0)) == 1 
            ) {
            result = 
                // require 10x noise floor minimum for isolated, narrow peaks to follow
                10d * (Double)autofit.getValue(AutoFit.AutoFitKey.SPECTRUM_NOISE_STDEV_PTS)
                >
                ((Curve)autofit.getValue(AutoFit.AutoFitKey.SPECTRUM_FUNCTION)).evaluate(
                    ArrayStats.mean(slice) + cut
                );
        }
        return result;
    }

    
    
    /**Scores the relative error between the spectrum curve at the shifted
     * slice points and the reference heights scaled to the curve inside the
     * range; 1 is the worst score.
     */
    static final private double scoreCut(AutoFit autofit, double xOff, double[] slice, double[] critHghts, IntRange range, double hdla) {
        Preconditions.checkNotNull(autofit);
        Preconditions.checkNotNull(range);
        Preconditions.checkNotNull(slice);
        Preconditions.checkNotNull(critHghts);
        Preconditions.checkArgument(hdla >= 0d);
        Preconditions.checkArgument(slice.length == critHghts.length);
        
        // mean ratio of curve height to reference height within the range
        final Curve func = (Curve) autofit.getValue(AutoFit.AutoFitKey.SPECTRUM_FUNCTION);
        // Any reference height of 0 or less inside the range zeroes center, and an empty range
        // leaves it 0; both lead to the worst score, 1.
        double center = 0d;
        for (int x = range.lower(), X = range.upper(); x <= X; x++) {
            final double rawHght = critHghts[x];
            if (rawHght <= 0d) {
                center = 0d;
                break;
            }
            final double crstal = slice[x] + xOff;
            final double hght = func.evaluate(crstal);
            // subtract overlap dc from center
            center += Math.max(0d, hght - hdla) / rawHght;
        }
        center = range.size() <= 0 ? 0 : center / range.size();
        
        if (center != 0d) {
            
            // outside the range the scaled reference must stay below the curve
            double lhsSqrError = 0d; 
            double rhsSqrError = 0d; 
            
            // Example with hdla 0 and a range covering indexes 0 and 1: reference heights 2 and 4
            // against curve heights 2 and 6 give ratios 1 and 1.5, so center is 1.25. The scaled
            // references are then 2.5 and 5, the error sum is 1.5 against a curve sum of 8, and
            // the score is 0.1875, just above the dip threshold.
            for (int i = 0; i < slice.length; i++) {
                final double compHght = critHghts[i] * center;

                // subtract overlap dc contribution
                final double crstal = slice[i] + xOff;
                final double origHght = Math.max(0d, func.evaluate(crstal) - hdla);

                if (range.contains(i)) { 
                    // accumulate error within range
                    lhsSqrError += Math.abs(origHght - compHght);
                    rhsSqrError += Math.abs(origHght);
                }
                else if (compHght >= origHght) { 
                    // crossing, bail
                    rhsSqrError = 0d;
                    break;
                }
            }

            // A zero denominator, whether from a crossing or from a curve that is 0 at every
            // in-range point, gives 1. Otherwise the ratio is capped at 1.
            if (rhsSqrError == 0d)
                return 1d;
            return Math.min(1d, lhsSqrError / rhsSqrError);
        }
        else
            return 1d;
    }

    
    
    /**
     * Counts runs of slice points: a new run starts wherever two neighbouring points are farther
     * apart than the Hz width times the cluster's first cell weight. The weight is 1 when hasCell
     * is false. Example: points 0, 0.5, 5 and 5.5 with a gap limit of 2 give 2 runs.
     */
    static final private int countPeaks(AutoFit autofit, double[] slice, int clst) {
        Preconditions.checkNotNull(autofit);
        Preconditions.checkNotNull(slice);
        // count the number of peaks in a slice
        final SpectralAxis xAxis = (SpectralAxis) autofit.getValue(AutoFit.AutoFitKey.SPECTRUM);
        final Compound compound = (Compound) autofit.getValue(AutoFit.AutoFitKey.COMPOUND);

        // gap between neighbouring points that starts a new peak
        final double dcWeight = compound.hasCell(clst, 0) ? compound.getCellWeight(clst, 0) : 1d;
        final double deltaXSI = xAxis.getHzWidth() * dcWeight;
        
        // count distinct peaks in slice
        int npeak = 1;
        // An empty slice still counts as one peak.
        if (slice.length > 0) {
            double lastX = slice[0];
            for (int x = 0; x < slice.length; x++) {
                if (Math.abs(slice[x] - lastX) > deltaXSI)
                    npeak++;
                lastX = slice[x];
            }
        }
        return npeak;
    }

    
    
    
    /**Returns the lowest spectrum value, at least 0, within the region covered
     * by the peaks of the group.
     * @param bounds receives the start and end point of that region, can be null */
    static final private double computeOverlap(AutoFit autofit, Integer[] group, double[] bounds) {
        
        // peak ranges and convert heights to pts
        Preconditions.checkNotNull(autofit);
        Preconditions.checkArgument(group.length > 0);

        final SpectralAxis xAxis = (SpectralAxis) autofit.getValue(AutoFit.AutoFitKey.SPECTRUM);
        final Compound compound = (Compound) autofit.getValue(AutoFit.AutoFitKey.COMPOUND);
        // A peak built from the spectrum height is added only when that height exceeds 0.3 percent
        // of getSiWidth. The phantom peak built with 0.95 is added for every cell.
        double errThreshold = 0.003d;
        double prtaspctg = .95d;
        final double[] simsi = xAxis.getFreqData();

        List peaks = Lists.newLinkedList();
        for (final Integer glom : group) {
            final int onpeaks = ((ClusteredCompound)compound).peakCount(glom);
            for (int y = 0; y < onpeaks; y++) {
                final double cp_ppm = compound.getCellValue(glom, y);
                final double cp_pts = xAxis.convertAxisUnit(Unit.PPM, Unit.PTS, cp_ppm);
                final double eqwdt_si = xAxis.getHzWidth() * compound.getCellWeight(glom, y);

                // raw peak
                if ((int)cp_pts >= 0 && (int)cp_pts < simsi.length) {
                    final double fspkh_si = simsi[(int)cp_pts];
                    // construct from the spectrum height at cp_pts if it is above the threshold
                    final double szOfP = xAxis.getSiWidth() * errThreshold;
                    if (fspkh_si > 0d && fspkh_si > szOfP) {
                        peaks.add(DistributionFactory.createWithHeight(fspkh_si, cp_pts, eqwdt_si, szOfP));
                    }
                }
                // fuzzed, phantom peak
                peaks.add(DistributionFactory.create(cp_pts, eqwdt_si, prtaspctg));
            }
        }
            
        // region covered by all peaks
        final Range prgn_pts = Range.union(peaks);
        
        // When the union is null or has zero width, both ends become -10000, which clamps to 0;
        // start then equals end and the overlap is 0.
        int start = prgn_pts == null || prgn_pts.width() == 0d ? -10000 : (int)prgn_pts.lower().doubleValue();
        int end  = prgn_pts == null || prgn_pts.width() == 0d ? -10000 : (int)prgn_pts.upper().doubleValue();
        IntRange allp_asym = new IntRange(0, simsi.length - 1);
        start = allp_asym.clamp(start);
        end = allp_asym.clamp(end);
        // The overlap is the lower end of the spectrum's value range between start and end, raised
        // to 0 when negative. Example: values 5, 2, -1 and 3 give 0.
        double overlap = start == end ? 0d : Math.max(0d, SpectrumMath.valueRange(simsi, start, end).lower().doubleValue());
        
        // report the region to the caller
        if (bounds != null && bounds.length >= 2) {
            bounds[0] = start;
            bounds[1] = end;
        }
        return overlap;
    }
  

    /**
     * Returns one single-element group per cluster, in index order, followed by the groups of
     * clusters linked through chains of overlapping ranges.
     */
    static final private List<Integer[]> clusterGroups(final Compound compound) {
        Preconditions.checkNotNull(compound);
        final int n = compound.size();
        final Range[] rg = new Range[n];
        // Unit and TRANSFORM_MIN levels are set so that getRange reports every cluster at the same
        // level. The levels are left at TRANSFORM_MIN on return.
        compound.setUnit(Concentration.of(1.0));
        for (int g = 0; g < n; g++) {
            compound.setLevel(g, TRANSFORM_MIN);
            rg[g] = ((BaseSeries)compound).getRange(g, false);
            if (rg[g].isEmpty()) {
                // distinct placeholder range for clusters with an empty range
                rg[g] = new Range(g * 10000, g * 10000);
            }
        }

        // sets of overlapping ranges
        final List<Set<Integer>> overlaps = Lists.newLinkedList();
        // Each overlapping pair is added twice, once in each order. The two copies are equal sets
        // and merge in the collapse below.
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                if (i != j && rg[i].overlaps((Bounds2) rg[j]))
                    overlaps.add(Sets.newHashSet(i, j));

        // collapse
        for (int i = 0; i < overlaps.size(); i++) {
            for (int j = i + 1; j < overlaps.size(); j++) {
                if (!Sets.intersection(overlaps.get(i), overlaps.get(j)).isEmpty()) {
                    overlaps.set(i, Sets.union(overlaps.get(i), overlaps.get(j)));
                    overlaps.remove(j); j = i;
                }
            }
        }

        // all clusters and all overlaps
        final List<Integer[]> clusters = Lists.newLinkedList();
        for (int i = 0; i < n; i++)
            clusters.add(new Integer[] { i });
        // overlap groups are left out for compounds of kind 213
        if (compound.getCcid() != 213L) { 
            for (Set<Integer> over : overlaps)
                clusters.add(over.toArray(new Integer[0]));
        }
        
        return clusters;
    }

    
    
    /**
     * Builds each cluster's bounds as offsets from its own value, then takes their hull. Example:
     * value 3.0 with bounds 2.8 to 3.3 gives -0.2 to 0.3, and value 5 with bounds 4.9 to 5.05
     * gives -0.1 to 0.05, so the hull is -0.2 to 0.3.
     */
    static final private Range clusterRange(Compound compound, Integer[] groups) {
        Preconditions.checkNotNull(compound);
        Preconditions.checkArgument(groups.length > 0);

        List<Range> parts = Lists.newArrayList();
        for (Integer group : groups) {
            final double center = compound.getValue(group);
            final Range bounds = compound.getBounds(group);
            parts.add(new Range(bounds.lower().doubleValue() - center,
                            bounds.upper().doubleValue() - center));
        }
        return Range.hull(parts);
    }

    
    /**
     * A set of candidate offsets ordered by distance from a target, so first() returns the nearest
     * one.
     */
    private static class DistanceOrderedSet extends TreeSet<Double> {
        
        public DistanceOrderedSet(final double target) {
            // Equal distances fall back to natural order, so -2 and 2 around target 0 are both
            // kept, with -2 first. Only equal values count as duplicates.
            super((o1, o2) -> {
                    double c = Math.abs(target - o1) - Math.abs(target - o2);
                    if (c < 0)
                        return -1;
                    else if (c > 0)
                        return 1;
                    else
                        return o1.compareTo(o2);
            });
        }

        @Override
        public String toString() {
            return "[" + Joiner.on(",").join(this) + "]";
        }

    }

    
    
    /**
     * Only the keys are used and the values are null. Equal positions collapse in the map, so a
     * width of 0 leaves a single key.
     */
    private static final class PointSampler implements AutofitPeaks.PeakAdder {

        /*
         * Adds the peak position and offsets of 1/2 and 1/8 of the width on
         * both sides, plus 1/4 and 1/6 when expanding the sides.
         */
        @Override
        public void add(final Map allPeakPoints, double ppm, double width, boolean expandSides) {

            allPeakPoints.put(ppm, null);
            allPeakPoints.put(ppm + width / 2.0, null);
            allPeakPoints.put(ppm - width / 2.0, null);
            allPeakPoints.put(ppm + width / 8.0, null);
            allPeakPoints.put(ppm - width / 8.0, null);
            
            if (expandSides) {
                allPeakPoints.put(ppm + width / 4.0, null);
                allPeakPoints.put(ppm - width / 4.0, null);
                allPeakPoints.put(ppm + width / 6.0, null);
                allPeakPoints.put(ppm - width / 6.0, null);
            }
        }
        
    }

}
