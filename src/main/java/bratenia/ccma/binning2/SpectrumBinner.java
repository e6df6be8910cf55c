package bratenia.ccma.binning2;

import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.cache.ConcentrationSolver;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.profiler.Messages;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Utility class that bins a spectrum per the given parameters.
 */
public final class SpectrumBinner {

    /**
     * Given a base set of bins and a set of overlapping/conflicting/adjacent ranges, create bins
     * that conform to the given ranges.
     *
     * @param baseBins bins to be partially replaced
     * @param rangesToAdd ranges to include in the final bin listing
     * @return bin listing
     */
    public static List<Bin> createBins(List<Bin> baseBins, Set<Range> rangesToAdd) {
        // Overlapping or touching ranges are merged first, so each base range is cut once per
        // distinct region and no sliver is left between two nearby regions.
        Set<Range> xranges = mergeRanges(rangesToAdd);

        // Create initial map of full list of ranges
        LinkedListMultimap<Bin, Range> map = LinkedListMultimap.create();
        for (Bin bin : baseBins) {
            map.put(bin, bin.getRange());
        }

        // For each additional range, subtract these ranges from the base list
        // e.g. for i -> n, subtract range[i] from preceding list creating list[i]
        for (Range xrange : xranges) {
            // Each pass builds a fresh multimap because entries of the map being read cannot be
            // replaced during iteration; after the pass, every piece lies outside every region
            // handled so far.
            LinkedListMultimap<Bin, Range> nextMap = LinkedListMultimap.create();

            // for each range previously in the map
            for (Map.Entry<Bin,Range> entry : map.entries()) {
                // subtract the range; this may leave zero, one or two ranges
                SortedSet<Range> ranges = subtractRange(xrange, entry.getValue(), 1e-4);
                // A base bin can come out with zero, one or two pieces. A bin with zero pieces
                // drops out of the key set and is never emitted.
                for (Range range : ranges) {
                    assert (range.getWidth() != 0);
                    nextMap.put(entry.getKey(), range);
                }
            }

            map = nextMap;
        }

        // LinkedListMultimap keeps keys in first-insertion order and values in insertion order, so
        // output bins follow the base bin order, and split pieces follow subtractRange's sorted
        // order.
        List<Bin> bins = Lists.newArrayList();
        for (Bin bin : map.keySet()) {
            List<Range> ranges = map.get(bin);
            // An uncut bin, or one trimmed to a single piece, keeps its name. Only a bin split
            // into several pieces gets suffixes.
            if (ranges.size() == 1) {
                bins.add(new Bin(bin.getName(), ranges.iterator().next()));
            } else {
                // Suffixes run 'a', 'b', and so on. Each region can split a piece in two at most,
                // so a bin crossing many regions gets more pieces and more letters.
                int uid = 'a';
                for (Range range : ranges) {
                    String newName = Messages.printf(Messages.binningSplitBinName$, bin.getName(), (char)uid++);
                    bins.add(new Bin(newName, range));
                }
            }
        }

        return bins;
    }

    /**
     * This bins the stored frequency data as is. The residual variant bins what remains after the
     * detection fit is removed.
     */
    public static LinkedHashMap<Bin,Double> binSpectrum(BinningConfig.Normalization normalization,
                                                        Set<Range> darkRegions,
                                                        List<Bin> baseBins,
                                                        SpectralAxis spectrum,
                                                        CancelToken token,
                                                        Gauge progress)
    {
        double[] spectrumData = spectrum.getFrequencyData();
        // This fails here, before any bins are built, so a spectrum with no data never reaches
        // integration.
        if (spectrumData == null) {
            throw new IllegalArgumentException("spectrum has no frequency data");
        }
        return binSpectrumWithData(normalization, darkRegions, baseBins, spectrum, spectrumData, token, progress);
    }

    public static LinkedHashMap<Bin,Double> binSpectrumResidual(BinningConfig.Normalization normalization,
                                                                Set<Range> darkRegions,
                                                                List<Bin> baseBins,
                                                                SpectralAxis spectrum,
                                                                Set detections,
                                                                CancelToken token,
                                                                Gauge progress)
    {
        // The residual has the length of the fit totals and is indexed against the spectrum data,
        // so both arrays are assumed to share one point axis.
        double[] residualData = computeResidual(detections, spectrum);
        return binSpectrumWithData(normalization, darkRegions, baseBins, spectrum, residualData, token, progress);
    }

    public static boolean validateBins(List<Bin> bins) {
        Preconditions.checkNotNull(bins);

        // An empty bin list is invalid even though the loop below never runs.
        boolean valid = !bins.isEmpty();

        int i = 0;
        for (Bin bin : bins) {
            final Range binRange = bin.getRange();
            // A width just under 0.0001 is still accepted when it lies within 1e-8 of it. This
            // allows float error in bins cut to that size, such as 0.0001 stored as 0.00009999999.
            if (binRange.getWidth() < 0.0001 && Math.abs(binRange.getWidth() - 0.0001) > 1e-8) {
                Log.logFormat("WARNING: bin %d is too small!\n", i);
                valid = false;
            }

            if (!BinningConfig.maxBinRange.contains(binRange)) {
                Log.logFormat("WARNING: bin %d is too large!\n", i);
                valid = false;
            }

            // The check stops at the first failing bin, so only that bin's index is logged.
            if (!valid) {
                break;
            }

            i++;
        }

        return valid;
    }

    /**
     * Fit the given detections to the spectrum and return the difference between
     * the original spectrum and that fit.
     */
    private static double[] computeResidual(Set detections, SpectralAxis spectrum) {
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(detections != null);

        // The fit covers only the given detections. The residual keeps whatever signal they do not
        // explain.
        ConcentrationSolver solver = new ConcentrationSolver(spectrum, false);
        solver.updateFromDetections(detections);
        double[] fit = solver.getTotals();

        double[] residual = new double[fit.length];
        double[] y = spectrum.getFrequencyData();
        for (int i = 0; i < residual.length; ++i) {
            residual[i] = y[i] - fit[i];
        }

        return residual;
    }

    private static void normalizeBins(BinningConfig.Normalization normalization, Set<Range> darkRegions,
                                      LinkedHashMap<Bin,Double> binToAccum, SpectralAxis spectrum, double[] accum, CancelToken cancelToken, Gauge progress)
    {
        if (cancelToken == null) {
            cancelToken = CancelToken.NONE;
        }

        if (progress == null) {
            progress = Gauge.NULL_GAUGE;
        }

        // determine our normalization value
        double normValue;
        switch (normalization) {
            case STANDARDIZED_AREA:
                normValue = spectrum.getStandardizedArea();
                break;
            case TOTAL_AREA:
                // The total-area span runs from the lowest bin start to the highest bin end, using
                // the bins after dark-region cutting. get() throws when binToAccum is empty, which
                // validateBins rules out before this call.
                double minBinStart =
                    binToAccum.keySet().stream()
                       .min((b1,b2) -> Double.compare(b1.getRange().getStart(),b2.getRange().getStart()))
                       .get()
                       .getRange()
                       .getStart();
                double maxBinEnd =
                    binToAccum.keySet().stream()
                        .max((b1,b2) -> Double.compare(b1.getRange().getEnd(),b2.getRange().getEnd()))
                        .get()
                        .getRange()
                        .getEnd();

                // EXCLUDE the dark regions for TOTAL_AREA normalization.
                normValue = integrateArea(darkRegions, spectrum, accum, new Range(minBinStart, maxBinEnd));
                break;
            default:
                // Only the two enum values reach here. With assertions off, an unknown value gives
                // a norm of 0, which sets every bin to 0.
                assert false : "this should never happen";
                normValue = 0.0;
                break;
        }

        BoundedCounter normalizer = new BoundedCounter(progress, binToAccum.size());

        for (Map.Entry<Bin,Double> entry : binToAccum.entrySet()) {
            if (cancelToken.isCancelled()) {
                break;
            }

            // A zero area sets each bin to 0 instead of dividing by zero and storing NaN or
            // infinity.
            if (normValue == 0) {
                entry.setValue(0.0);
            } else {
                entry.setValue(entry.getValue() / normValue);
            }

            normalizer.increment();
        }
    }

    private static double integrateArea(Set<Range> darkRegions, SpectralAxis spectrum, double[] accum, Range chunk) {
        double area = 0.0;

        // build complete set of individual ranges from which are invalid
        SortedSet<Range> rangesToTrim = Sets.newTreeSet();

        // Regions are taken in ascending order. Each step may set aside a finished piece to the
        // left and carry on with the part that remains on the right.
        SortedSet<Range> xranges = mergeRanges(darkRegions);
        Range toTrim = chunk;
        for (Range darkRegion : xranges) {
            if (toTrim == null) {
                break;
            }

            SortedSet<Range> results = subtractRange(darkRegion, toTrim, 1e-4);
            // The chunk lies wholly inside this region. Nothing is left to integrate, and the loop
            // stops on the next pass.
            if (results.isEmpty()) {
                // no ranges left == no ranges to integrate
                toTrim = null;
            } else if (results.size() == 2) {
                // artifact from special case where we have the entire dark region inside the ALL chunk.
                // split it back out so we can trim them individually.
                rangesToTrim.add(results.first());
                // The left piece is below every later region, so it is final. The right piece can
                // still meet later regions.
                toTrim = results.last();
            } else {
                assert (results.size() == 1);
                Range result = results.first();
                if (!result.equals(toTrim)) {
                    // The region cut off the left edge, so the remainder may still meet later
                    // regions and stays as the working range.
                    if (result.getStart() == darkRegion.getEnd()) {
                        // this is a problem because we're potentially splitting up
                        // toTrim for no reason; reassign toTrim to the temporary
                        // range.
                        toTrim = result;
                    } else {
                        // The region cut off the right edge. Later regions lie further right and
                        // cannot touch this remainder, so it is final.
                        rangesToTrim.add(result);
                        toTrim = null;
                    }
                }
            }
        }
        // Whatever is still carried after the last region has no more cuts to take and is
        // integrated whole.
        if (toTrim != null) {
            rangesToTrim.add(toTrim);
        }

        // integrate it all!!!!
        for (Range rangeToTrim : rangesToTrim) {
            area += SpectrumMath.integrate(accum, convertRangeToPts(rangeToTrim, spectrum));
        }

        return area;
    }

    /**
     * Bin the given array of frequency data and normalize the resulting integrals.
     */
    static LinkedHashMap<Bin,Double> binSpectrumWithData(BinningConfig.Normalization normalization, Set<Range> darkRegions,
                                                         List<Bin> baseBins, SpectralAxis spectrum, double[] accum,
                                                         CancelToken cancelToken, Gauge progress)
    {
        if (cancelToken == null) {
            cancelToken = CancelToken.NONE;
        }

        if (progress == null) {
            progress = Gauge.NULL_GAUGE;
        }

        // Dark regions are carved out of the base bins before validation. A cut leaving a sliver
        // under 0.0001 wide therefore makes the whole call fail.
        List<Bin> bins = createBins(baseBins, darkRegions);

        // Integration takes 80% of the progress gauge and normalization the remaining 20%.
        Preconditions.checkArgument(validateBins(bins), "invalid bins found!");

        // integrate each bin
        LinkedHashMap<Bin,Double> binToIntegrals = integrateBins(bins, spectrum, accum, cancelToken, new ScaledGauge(progress, 0.8));

        // normalize the bin integrals
        if (!cancelToken.isCancelled()) {
            normalizeBins(normalization, darkRegions, binToIntegrals, spectrum, accum, cancelToken, new ScaledGauge(progress, 0.2));
        }

        return binToIntegrals;
    }

    /**
     * "Subtract" rangeA from rangeB, returning an ordered set of the
     * remaining ranges, using the given error tolerance.
     *
     * @param rangeA the range to trim out of rangeB
     * @param rangeB the range to trim; if rangeA does not overlap it,
     * rangeB is returned as-is.
     */
    static SortedSet<Range> subtractRange(Range rangeA, Range rangeB, double error) {
        SortedSet<Range> ranges = Sets.newTreeSet();

        // The tolerance lets a region that matches a bin edge within error remove the whole bin,
        // so no near-zero remnant is left.
        if (rangeA.containsWithin(rangeB, error)) {
            // trim out everything -> nothing left
        } else if (rangeB.containsWithin(rangeA, error)) {
            // remove A from out of B; both B bounds are retained

            // trim at lower range bounds
            Range trimLeft = new Range(rangeB.getStart(), rangeA.getStart());
            // Pieces no wider than the tolerance are dropped. For example, with error 1e-4, a
            // region starting 0.00005 above the bin start leaves no left piece.
            if (trimLeft.getWidth() > error) {
                ranges.add(trimLeft);
            }

            // trim at upper range bounds
            Range trimRight = new Range(rangeA.getEnd(), rangeB.getEnd());
            if (trimRight.getWidth() > error) {
                ranges.add(trimRight);
            }
        } else if (rangeB.overlaps(rangeA)) {
            // trim everything up to an inclusive edge ("cut off")
            Range trimSingle;

            // determine whether to trim from the left or the right
            if (rangeB.compareOverlap(rangeA) < 0) {
                // trim range is left of lower RA bound
                assert (rangeB.containsValue(rangeA.getStart()));
                trimSingle = new Range(rangeB.getStart(), rangeA.getStart());
            } else {
                // trim range is right of upper RA bound
                assert (rangeB.containsValue(rangeA.getEnd()));
                trimSingle = new Range(rangeA.getEnd(), rangeB.getEnd());
            }

            // This piece is added with no width check, unlike the contained case above.
            ranges.add(trimSingle);
        } else {
            // range to trim starts and ends outside of remaining bins; return bin as-is.
            ranges.add(rangeB);
        }

        return ranges;
    }

    /**
     * Integrate the given array of frequency data over the range of each bin.
     */
    static LinkedHashMap<Bin,Double> integrateBins(List<Bin> bins, SpectralAxis spectrum, double[] accum, CancelToken cancelToken, Gauge progress)
    {
        if (cancelToken == null) {
            cancelToken = CancelToken.NONE;
        }

        if (progress == null) {
            progress = Gauge.NULL_GAUGE;
        }

        BoundedCounter integrator = new BoundedCounter(progress, bins.size());

        LinkedHashMap<Bin,Double> binToIntegrals = Maps.newLinkedHashMap();

        // For each bin, compute the accumulated integrals of the data points in the given range.
        for (Bin bin : bins) {
            if (cancelToken.isCancelled()) {
                break;
            }

            double total = 0.0;
            // The ppm bin range is turned into point indices before integrating the data array.
            total += SpectrumMath.integrate(accum, convertRangeToPts(bin.getRange(), spectrum));

            binToIntegrals.put(bin, total);

            integrator.increment();
        }

        return binToIntegrals;
    }

    /**
     * Convert the given range from PPM to PTS units.
     */
    static Range convertRangeToPts(Range range, SpectralAxis spectrum) {
        double start = range.getStart();
        double end = range.getEnd();

        double startPts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, start);
        double endPts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, end);
        return new Range(startPts, endPts);
    }

    /**
     * Merge the ranges so redundant and overlapping ranges are avoided.
     *
     * @param ranges ranges to merge
     * @return ordered set of merged ranges
     */
    static SortedSet<Range> mergeRanges(Set<Range> ranges) {
        // The output is sorted by Range's natural order. Callers such as integrateArea rely on
        // ascending iteration.
        SortedSet<Range> finalRanges = Sets.newTreeSet();

        if (!ranges.isEmpty()) {
            // sort set for best order
            SortedSet<Range> xranges = Sets.newTreeSet();
            xranges.addAll(ranges);

            Iterator<Range> it = xranges.iterator();
            // The caller guarantees a non-empty set here, so next() cannot throw.
            Range lastXRange = it.next();
            while (it.hasNext()) {
                Range nextXRange = it.next();

                // Ranges within 1e-5 of each other count as overlapping, so touching or nearly
                // touching regions merge into one.
                if (!lastXRange.overlapsWithin(nextXRange, 1e-5 /* tolerance */)) {
                    // no overlap: keep the last range and start a new one
                    finalRanges.add(lastXRange);
                    lastXRange = nextXRange;
                    continue;
                }

                // merge the overlapping ranges
                lastXRange = lastXRange.union(nextXRange);
            }

            // The range still being built at the end of the loop is flushed here. Without this,
            // the last range would be lost.
            finalRanges.add(lastXRange);
        }

        return finalRanges;
    }

}
