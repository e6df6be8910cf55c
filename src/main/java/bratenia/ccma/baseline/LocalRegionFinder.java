package bratenia.ccma.baseline;

import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Collections;
import java.util.List;

final class LocalRegionFinder {
	
	/**
	 * The region spanning the central 500 Hz of the spectrum, clipped to the
	 * spectrum. No local region may overlap it.
	 */
	static final IntRange centralWindow(SpectralAxis axis) {
		// The window is centred on size/2 in points. For example, if 500 Hz spans 1000 points on a
		// 16384-point axis, the window is [7692, 8691] before clipping. For an odd windowPts, one
		// point is lost to the halving.
		checkNotNull(axis);
		final double hzWidth = 500;
		final int windowPts = (int) axis.convertWidth(Unit.HZ, Unit.PTS, hzWidth);
		final int center = axis.size() / 2;
		return new IntRange(center - windowPts / 2, center + windowPts / 2 - 1).clipTo(axis.getRange());
	}
	
	/**
	 * Finds a region of the spectrum well-suited to being interpreted as
	 * containing no signal for use as a baseline region. Returns 2-element
	 * array containing one region on each side of the spectrum. Returns a
	 * 2-array with all nulls if the spectrum is too narrow or nothing is found
	 * on either side.
	 */
	static final IntRange[] findLocalRegions(SpectralAxis axis, boolean[] mask) {
		checkNotNull(axis);
		checkNotNull(axis.getValues());
		checkNotNull(mask);
		
		boolean ok = true;
		
		/* define search "zones" on the left and right of the spectrum. */
		final IntRange central = centralWindow(axis);
		// Each side zone shares its inner endpoint with the central window. The filters later drop
		// any region that overlaps the window.
		final IntRange full = axis.getRange();
		final IntRange leftRange  = new IntRange(full.lower(), central.lower());
		final IntRange rightRange = new IntRange(central.upper(), full.upper());
		// If clipping shrank the window below full size, or either side zone has zero width,
		// nothing is searched and both results stay null.
		if (!full.encloses((Bounds2) central) || rightRange.isDegenerate() || leftRange.isDegenerate()) {
			Log.log("WARNING: spectrum is too narrow to find local regions");
			ok = false;
		}
		
		/* find candidate segments- ideally local regions. */
		List<IntRange> leftSegments  = null;
		List<IntRange> rightSegments = null;
		
		if (ok) {
			leftSegments  = findSegments(mask, leftRange);
			rightSegments = findSegments(mask, rightRange);
		}
		
		if (ok) {
			/* filter, expand, and then again filter (for small regions) */
			final int   tolerance = toleranceWidth(axis);
			final double peakWidth = estimatePeakWidth(axis, leftRange, rightRange);
			
			// The first pass drops short segments before expansion, so that noise-sized runs do
			// not grow into large regions.
			leftSegments  = filterRegions(leftSegments,  axis, peakWidth, 0);
			rightSegments = filterRegions(rightSegments, axis, peakWidth, 0);
			// Expansion can push bounds past the spectrum edge or into the central window. The
			// filter pass after it discards those regions.
			leftSegments  = expandRegions(leftSegments,  axis, mask, tolerance, (int) peakWidth);
			rightSegments = expandRegions(rightSegments, axis, mask, tolerance, (int) peakWidth);
			leftSegments  = filterRegions(leftSegments,  axis, peakWidth, 0);
			rightSegments = filterRegions(rightSegments, axis, peakWidth, 0);

			/* final filter for regions that are clearly too small. */
			final double threshold = estimateGapThreshold(
							axis, Iterables.concat(leftSegments, rightSegments));
			leftSegments  = filterRegions(leftSegments,  axis, peakWidth, threshold);
			rightSegments = filterRegions(rightSegments, axis, peakWidth, threshold);
		}
		
		/* choose among the ordered segments */		
		IntRange[] gaps = {null, null};
		if (ok) gaps = chooseGaps(axis, leftSegments, rightSegments);
		
		return gaps;
	}
	
	/**
	 * Finds the continuous runs of `true` values in the mask within the given
	 * region, after trimming `true` values off both of its ends. Returned
	 * regions are ordered by leftmost endpoint.
	 */
	private static final List<IntRange> findSegments(boolean[] mask, IntRange range) {
		checkNotNull(mask);
		List<IntRange> segments = Lists.newLinkedList();
		
		int start = -1;
		// Masked points are trimmed from both ends first, so a segment never starts at the zone
		// edge. The loop includes hi, which is unset after trimming, so a run ending before it is recorded.
		int lo = range.lower(), hi = range.upper();
		while (lo < hi && mask[lo]) lo++;
		while (hi > lo && mask[hi]) hi--;
		for (int k = lo; k <= hi; k++) {
			boolean point = mask[k];
			if        (start == -1 &&  point) {
				start = k;
			} else if (start >  -1 && !point) {
				segments.add(new IntRange(start, k-1));
				start = -1;
			}
		}
		return segments;
	}
	
	/**
	 * Sorts `regions` and returns the sub-list of them that are at least 4
	 * points and `minWidth` wide, lie inside the spectrum, do not overlap the
	 * central window, have a sweep of at least `minSweep`, and do not look
	 * like an inverted peak.
	 */
	private static final List<IntRange> filterRegions(List<IntRange> regions, 
					SpectralAxis axis, final double minWidth, final double minSweep) {
		final double[] values = axis.getValues();
		final IntRange full = axis.getRange();
		final IntRange central = centralWindow(axis);
		// This sorts the caller's list in place before filtering.
		Collections.sort(regions);
		return Lists.newLinkedList(Iterables.filter(regions, new Predicate<IntRange>() {
			@Override public boolean apply(IntRange region) {
				// A width of at least 4 keeps the indices lo+1 and hi-1 used below distinct and
				// inside the region.
				if (region == null ||     /* discard nulls */
						region.width() < 4 || /* discard singletons and smaller */
						region.isEmpty())       /* discard empty */
					return false;
				if        (!full.encloses((Bounds2) region)) {   /* discard if outside specturm */
					Log.logUnless(true, "--> Discarded " + region + " (outside spectrum)");
					return false;
				} else if (central.overlaps((Bounds2) region)) { /* discard if in central window */
					Log.logUnless(true, "--> Discarded " + region + " (overlaps water)");
					return false;
				} else if (region.width() < minWidth) {
					return false;
				} else if (ArrayStats.of(values, region.lower(), region.upper()).sweep() < minSweep) {
					Log.logUnless(true, "--> Discarded " + region + " (vert. sweep less than " + minSweep + " pts)");
					return false;
				} else { /* detect inverted peaks */
					final int lo = region.lower(), hi = region.upper();
					// The reference level is the mean of the two outermost points at each end. If
					// more than 90% of the region falls below it, the region is treated as a dip
					// and not as flat baseline. The count covers only the interior, while its
					// denominator is the full length.
					final double entries = (values[lo] + values[lo+1] + values[hi] + values[hi-1]) / 4;
					int inverted = 0;
					for (int k = lo + 2; k <= hi - 2; k++) {
						if (values[k] < entries) inverted++;
					}
					if ((double) inverted / region.length() > 0.90) {
						Log.logUnless(true, "--> Discarded " + region + " (inverted peak)");
						return false;
					}
				}
				return true;
			}
		}));
	}
	
	
	/**
	 * Expands each of the specified segments in both directions until
	 * `min(tolerance, segment width)` points have been passed that are not
	 * `true` in the mask (or lie outside the spectrum); a run of more than
	 * `maxRun` masked points resets that count. The result is then widened by
	 * 10% of its width on each side.
	 * @return the list of expanded regions.
	 */
	private static final List<IntRange> expandRegions(List<IntRange> segments, 
					final SpectralAxis axis, final boolean[] mask, 
					final int tolerance, final int maxRun) {
		final IntRange fullRange = axis.getRange();
		final double jitterRatio = 0.10;
		return Lists.newLinkedList(Iterables.transform(segments, new Function<IntRange, IntRange>() {
			@Override public IntRange apply(IntRange input) {
				/* the tolerance to use for _this_ segment. */
				final int tol = Math.min(tolerance, input.width());
				
				/* check on the state of the left wing */
				int steps = 0, run = 0, lo = input.lower();
				// Points outside the spectrum count as unmasked steps, so the loop always
				// terminates near an edge. Only a masked run longer than maxRun restarts the
				// count, which lets short peaks be bridged.
				while (steps < tol) {
					if (fullRange.containsPoint(lo) && mask[lo]) {
						if (++run > maxRun) steps = 0;
					} else {
						run = 0;
						++steps;
					}
					// When the loop ends, lo is one past the last point visited. The same holds
					// for hi on the right.
					lo--;
				}
				
				/* check on the state of the right wing */
				steps = 0; run = 0;
				int hi = input.upper();
				while (steps < tol) {
					if (fullRange.containsPoint(hi) && mask[hi]) {
						if (++run > maxRun) steps = 0;
					} else {
						run = 0;
						++steps;
					}
					hi++;
				}
				
				/* widen both bounds by 10% of the width */
				final IntRange grown = new IntRange(lo, hi);
				// This truncates toward zero. For example, a width of 57 gives a jitter of 5, and
				// any width under 10 gives no widening.
				final int jitter = (int)(grown.width() * jitterRatio);
				return grown.adjust(-jitter, jitter);
			}
		}));
	}
	
	/** @return the expansion tolerance, 0.833% of the spectrum width, in points. */
	private static final int toleranceWidth(final SpectralAxis axis) {
		final double cutoff = 0.00833; 
		// For example, a width of 16384 gives (int)(136.3) = 136 points.
		return (int)(axis.getRange().width() * cutoff);
	}
	
	/**
	 * Looks through the specified axis for up to 20 peaks in each of the two
	 * ranges, counting only peaks of at least 1% of the largest value within
	 * the ranges, and returns twice the median of their widths. Like all
	 * peak-finding algorithms, won't work terribly well in the presence of
	 * noise. <br/>
	 * If no peak is found, the width is taken as one Hz (in points), so
	 * two Hz is returned.
	 */
	private static final double estimatePeakWidth(SpectralAxis axis,
					IntRange leftRange, IntRange rightRange) {
		/* compute some characteristics about the axis */
		double _width;
		double fallbackWidth = axis.convertWidth(Unit.HZ, Unit.PTS, 1);
		checkNotNull(axis);
		checkNotNull(axis.getValues());
	
		final double peakThreshold = 1d / 100;
		final double[] values = axis.getValues();
		// This is the maximum over both side zones only, so signal inside the central window does
		// not set the 1% peak threshold.
		double carEst = Double.NEGATIVE_INFINITY;
		for (int i = 0, max = values.length; i < max; i++)
			if (values[i] > carEst && (leftRange.containsPoint(i) || rightRange.containsPoint(i)))
				carEst = values[i];
		assert !Double.isInfinite(carEst);
	
		final double threshold = peakThreshold * carEst;
		
		/* search both ranges, converted to ppm */
		final Range
						leftPpm   = new Range(axis.convertPosition(PTS, PPM, leftRange .lower()), axis.convertPosition(PTS, PPM, leftRange .upper())),
						rightPpm  = new Range(axis.convertPosition(PTS, PPM, rightRange.lower()), axis.convertPosition(PTS, PPM, rightRange.upper()));
		final int     maxPeaks    = 20;
		final boolean allowInvert = true;
		final boolean sortPeaks   = true;
		// The left list is mutated by the addAll below, so it must be a modifiable list. The third
		// element of each peak array is read as its width.
		final List<double[]> raw = SpectrumMath.findProminentPeaks(axis, leftPpm,  maxPeaks, threshold, allowInvert, sortPeaks);
		raw.addAll(SpectrumMath.findProminentPeaks(axis, rightPpm, maxPeaks, threshold, allowInvert, sortPeaks));
		final List<Double> widths = Lists.newLinkedList(Lists.transform(raw,
						new Function<double[], Double>() {
			@Override public Double apply(double[] input) { return input[2]; }
		}));
		if (widths.isEmpty()) { 
			Log.log("--> couldn't find a peak. using hard-coded peak width.");
			_width = fallbackWidth;
		} else {
			Collections.sort(widths);
			// For an even count this takes the upper of the two middle values. For example, widths
			// [2, 3, 5, 8] pick 5, and the method returns 10.
			_width = widths.get((int) Math.floor((double) widths.size() / 2));
		}
		
		return 2 * _width;
	}
	
	/**
	 * Estimates a conservative gap threshold to use in culling of very small
	 * regions: the greater of (20 times the noise estimate) and (1% of the
	 * largest sweep among the regions). Returns 0 if there are no regions.
	 */
	private static final double estimateGapThreshold(
					SpectralAxis axis, final Iterable<IntRange> ranges) {
		checkNotNull(axis);
		checkNotNull(ranges);
		
		final double cutoff = 1d / 100;
		final double multiplier = 20;
		
		final double[] values = axis.getValues();
		List<Double> widths = Lists.newLinkedList(Iterables.transform(ranges, 
						new Function<IntRange, Double>() {
			@Override public Double apply(IntRange input) { 
				return ArrayStats.of(values, input.lower(), input.upper()).sweep();
			}
		}));
		
		// With no regions there is nothing to compare against, and the noise estimate is skipped
		// entirely.
		if (widths.isEmpty()) return 0;
		
		final double noiseThreshold = SpectrumMath.estimateNoise(axis) * multiplier;
		// For example, a noise estimate of 0.5 and a largest sweep of 2000 give max(10, 20) = 20.
		return Math.max(noiseThreshold, cutoff * Doubles.max(Doubles.toArray(widths)));
	}
	
	/**
	 * Chooses one gap on each end of the axis by loudness. On the left it
	 * starts at the leftmost gap, on the right at the rightmost, and moves on
	 * to a gap further in that is more than 5 times as loud, for as long as
	 * one is found. <br/>
	 * Returns a 2-element array containing the left and right choices.
	 * Returns a 2-array with all nulls if either side has no gaps.
	 */
	private static final IntRange[] chooseGaps(SpectralAxis axis, 
					List<IntRange> leftGaps, List<IntRange> rightGaps) {
		checkNotNull(axis);
		checkArgument(axis.size() >= 2);
		checkNotNull(leftGaps);
		checkNotNull(rightGaps);
		
		final double dropoffThreshold = 5.0;
		// Copies are sorted, so the caller's lists keep their order.
		leftGaps  = Lists.newLinkedList(leftGaps);
		Collections.sort(leftGaps);
		rightGaps = Lists.newLinkedList(rightGaps);
		Collections.sort(rightGaps);
		
		Log.logUnless(true, "--> Choosing from among these gaps:");
		for (IntRange gap : Iterables.concat(leftGaps, rightGaps))
			Log.logUnless(true, "-->      " + gap);
		
		IntRange[] chosen = null;
		
		/* if either side has no gaps, choose none */
		if (leftGaps.isEmpty() || rightGaps.isEmpty()) {
			chosen = new IntRange[] { null, null };
		}
		
		if (chosen == null) {
			assert !leftGaps.isEmpty() && !rightGaps.isEmpty();
			
			/* match up gaps to loudness */
			final Function<IntRange, Double> f = new Function<IntRange, Double>() {
				@Override public Double apply(IntRange input) {
					return ArrayStats.of(axis.getValues(), input.lower(), input.upper()).level();
				}
			};
			List<Double> leftLoudness  = Lists.newLinkedList(Iterables.transform(leftGaps,  f));
			List<Double> rightLoudness = Lists.newLinkedList(Iterables.transform(rightGaps, f));
			
			/* step on to gaps much louder than the current choice */
			int indexLeftBest = 0, indexRightBest = 0, fromIndex;
			{ /* LEFT */
				fromIndex = 0;
				boolean b = true;
				while (b) {
					b = false;
					// The left scan may reach the last index, so the innermost left gap can be
					// chosen, as on the right side.
					final int innerTo = leftLoudness.size();
					for (int i = fromIndex + 1; i < innerTo; i++) {
						// The threshold follows the current choice. For example, loudness values
						// 1, 3 and 6 move the choice from index 0 to the gap with value 6, because
						// 6 > 5.
						final double threshold = dropoffThreshold * leftLoudness.get(indexLeftBest);
						if (leftLoudness.get(i) > threshold) {
							b = true;
							// Scanning resumes after the new choice and continues until no gap
							// beyond it passes the test.
							fromIndex = indexLeftBest = i;
							break;
						}
					}
				}
			}
			{ /* RIGHT */
				int toIndex = indexRightBest = rightLoudness.size() - 1; 
				boolean b = true;
				while (b) {
					b = false;
					// The right scan walks inward from the rightmost gap and may reach index 0.
					for (int i = toIndex - 1; i >= 0; i--) {
						final double threshold = dropoffThreshold * rightLoudness.get(indexRightBest);
						if (rightLoudness.get(i) > threshold) {
							b = true;
							toIndex = indexRightBest = i;
							break;
						}
					}
				}
			}
			
			chosen = new IntRange[] { leftGaps.get(indexLeftBest), rightGaps.get(indexRightBest) };
			assert chosen[0] != null && chosen[1] != null;
		}
		
		return chosen;
	}
}
