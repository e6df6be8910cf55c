package bratenia.ccma.baseline;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.SortedSet;

/**
 * Utility to calculate an upper bound for the concentration of a peak-based
 * compound, from the ratio of the spectrum data to the compound's shape
 * around each of its peaks.
 *
 */
public final class ConcentrationBound
{
	/**
	 * Get a compound's max concentration.
	 * @param axis	The spectral axis that the compound applies to.
	 * @param compound	A peak-based compound.
	 * @return	The smallest bound over all of the compound's peaks. If the
	 * 			compound is not peak-based, if no peak gives a bound, if a
	 * 			peak's bound cannot be determined, or if the compound's
	 * 			concentration is unknown, {@link Concentration#UNKNOWN} will be
	 * 			returned.
	 */
	public static final Concentration calculateConcentration(final SpectralAxis axis, final Compound compound) {
		// The thread check runs before any argument checks. A null compound or axis then throws
		// NullPointerException.
		FxThreads.checkThread(false);
		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(axis);
		
		Concentration concentrationBound = Concentration.UNKNOWN;
		if (compound.getAnalysisMethod() != AnalysisMethod.PEAK_BASED)
			return concentrationBound;
		
		// The work is done on a copy, so building the shape does not alter the caller's compound.
		Compound cmpdCopy = new Compound(compound);
		cmpdCopy.setConcentration(cmpdCopy.getConcentration());
		final CompoundSelectionShape spectrumGapShape = new CompoundSelectionShape(cmpdCopy, axis, null, false);
		Compound cmpd = cmpdCopy;
		
		// The threshold is computed once from every line of the compound, so every peak shares the
		// same cutoff.
		final double threshold = maxHeightThreshold(axis, cmpd, spectrumGapShape);
		
		// The bound starts at infinity so that the first finite peak bound always replaces it. The
		// result is the minimum over all peaks.
		double concTotal = Double.POSITIVE_INFINITY;
		for (int peakIndex = 0, neat = cmpd.getClusterCount(); peakIndex < neat; peakIndex++) {
			double peakBound = peakLimit(axis, cmpd, spectrumGapShape, peakIndex, threshold);
			
			/*
			 * -1: no bound could be determined for this peak, so there is none for the compound.
			 */
			if (peakBound == -1) {
				// One undeterminable peak makes the whole compound's bound UNKNOWN, whatever the
				// other peaks gave.
				concTotal = -1;
				break;
				
			/*
			 * Infinity: no line of this peak is above the threshold, so it doesn't limit the bound.
			 */
			} else if (peakBound == Double.POSITIVE_INFINITY) {
				continue;
			}
			
			/*
			 * At this point, peak bound is an actual peak bound.
			 */
			if (peakBound >= 0 && peakBound < concTotal)
				concTotal = peakBound;
		}
		
		// If every peak returned infinity, concTotal stays infinite and the result is UNKNOWN.
		if (concTotal != -1 && !Double.isInfinite(concTotal) && concTotal >= 0)
			concentrationBound = Concentration.valueOf(concTotal);
		
		return concentrationBound;
	}
	
	/**
	 * @param axis	{@link SpectralAxis} to which the peak applies.
	 * @param overallCmpd	Compound containing the peaks of interest.
	 * @param overall	Shape of the compound.
	 * @param peakIndex	Index of peak in cmpd for which to calculate the bound.
	 * @param threshold	Minimum shape height for a line of the peak to be considered.
	 * @return The compound's concentration scaled by the largest, over all
	 * 			offsets within the peak's range, of the smallest ratio of spectrum
	 * 			data to shape height at the considered lines. Returns
	 * 			{@link Double#POSITIVE_INFINITY} if no line is above the threshold,
	 * 			and -1 if the peak's range is unusable, no ratio could be
	 * 			calculated, or the concentration is unknown.
	 * @throws IllegalArgumentException If an argument is null or the peak index is out of range.
	 */
	private static double peakLimit(final SpectralAxis axis, final Compound overallCmpd, final CompoundSelectionShape overall,
			final int peakIndex, final double threshold) {
		
		// A negative peakIndex is not rejected here.
		if (axis == null || overallCmpd == null || overall == null || peakIndex >= overallCmpd.getClusterCount())
			throw new IllegalArgumentException();
		
		/*
		 * Take the positions (in points) of the peak's lines whose shape height is above the threshold.
		 */
		final SortedSet<Double> peakFreqs = Sets.newTreeSet();
		
		// The cast throws ClassCastException for a compound that is not a ClusteredCompound. Lines
		// are kept only if their shape height is strictly above the threshold.
		for (int pi = 0, ne = ((ClusteredCompound)overallCmpd).getLineCount(peakIndex); pi < ne; pi++) {
			final double peakFreq = overallCmpd.getLinePosition(peakIndex, pi);
			final double peakPpm = axis.convert(Unit.PPM, Unit.PTS, peakFreq);
			
			final double over = overall.valueAt(peakPpm);
			if (over > threshold)
				peakFreqs.add(peakPpm);
		}
		/*
		 * Round the positions to indices and take the shape heights there.
		 */
		final int[] indices = new int[peakFreqs.size()];
		final double[] peakHeights = new double[indices.length];
		int k = 0;
		for (double peakFreq : peakFreqs) {
			// Positions are rounded to whole points. The height is then re-read at the rounded
			// index, so it can differ from the height tested against the threshold.
			indices[k] = (int)Math.round(peakFreq);
			peakHeights[k] = overall.valueAt(indices[k]);
			k++;
		}

		/*
		 * Get the peak's range.
		 */
		Range<Double> peakRange = PhaseUtils.getPeakRange(overallCmpd, peakIndex);
		/*
		 * Translate into points.
		 */
		Range<Double> szRange = new Range<Double>(
				axis.convert(Unit.PPM, Unit.PTS, peakRange.getLower()),
				axis.convert(Unit.PPM, Unit.PTS, peakRange.getUpper()));
		
		/*
		 * A range wider than the axis is unusable.
		 */
		if (szRange.getWidth() > axis.getPointCount())
			szRange = Range.EMPTY;
		
		/*
		 * Invalidate based on range.
		 */
		if (szRange.isEmpty())
			return -1;
		// This check comes after the range check, so an unusable range returns -1 even when no
		// line qualifies.
		if (indices.length == 0)
			return Double.POSITIVE_INFINITY;
		
		final double[] specData = axis.getData();
		
		// Valid data indices run from 0 to length-1. Clamping and containment checks use this
		// range, so shifted indices never go past the array.
		final IntRange consideredRangeIndices = new IntRange(0, specData.length - 1);
		
		final Concentration peakConcentration;
		double maxRangeRatio;
		{
			double peakFreq = overallCmpd.getPeakCenter(peakIndex);
			final double peakPpm = axis.convert(Unit.PPM, Unit.PTS, peakFreq);
			
			/* Offsets in points to check, relative to peak center. */
			final int start = (int)Math.round(szRange.getLower() - peakPpm);
			final int end = (int)Math.round(szRange.getUpper() - peakPpm);
			
			// The minimum starts at 0, so it is never positive. Subtracting a negative minimum
			// lifts the data, so the ratios are measured above the lowest point in the range.
			double rangeMin = 0.0;
			
			/* Points in the data to compare to the peak model. */
			final int dataIndexStart = consideredRangeIndices.clamp(szRange.getLower().intValue());
			// The end index is excluded from the minimum search.
			final int dataIndexEnd = consideredRangeIndices.clamp(szRange.getUpper().intValue());
			
			/*
			 * Dumb loop to find the minimum in the range (never above zero).
			 */
			for (int dataIndex = dataIndexStart; dataIndex < dataIndexEnd; dataIndex++)
				if (specData[dataIndex] < rangeMin)
					rangeMin = specData[dataIndex];
			
			maxRangeRatio = -1;
			
			// For each offset, the smallest ratio over the lines is taken. The bound is then the
			// largest of these minima across all offsets.
			for(int points = start; points <= end; points++) {
				double ratio = Double.POSITIVE_INFINITY;
				
				/*
				 * Check all peaks with the current point offset, and find the ratio of the spec above its minimum to the peak height.
				 */
				for (int peakIndexIndex = 0; peakIndexIndex < indices.length; peakIndexIndex++) {
					final int dataIndex = indices[peakIndexIndex] + points;
					// Lines whose shifted index falls off the data, or whose height is not
					// positive, are skipped. This also avoids dividing by zero.
					if (!consideredRangeIndices.contains(dataIndex) || !(peakHeights[peakIndexIndex] > 0))
						continue;
					// For example, data 4, a range minimum of -1 and a shape height of 2 give (4 -
					// -1) / 2 = 2.5. Data below the minimum is floored to 0.
					final double currentRatio = Math.max(specData[dataIndex] - rangeMin, 0.0) / peakHeights[peakIndexIndex];
					
					if (currentRatio < ratio)
						ratio = currentRatio;
				}
			
				/*
				 * Compare the min ratio to the max only if it's changed by the
				 * above loop.
				 */
				if (!Double.isInfinite(ratio) && ratio > maxRangeRatio)
					maxRangeRatio = ratio;
			}
			
			/*
			 * If no offset gave a ratio, the scalar is still -1.
			 */
			if (maxRangeRatio == -1)
				return -1;
			// An offset's ratio is infinite only when all its lines were skipped, and such offsets
			// never update the maximum. This branch therefore does not trigger.
			if (maxRangeRatio == Double.POSITIVE_INFINITY)
				return Double.POSITIVE_INFINITY;
			
			peakConcentration = overallCmpd.getConcentration();
			if (peakConcentration.isUnknown())
				return -1;
		}
		
		// The bound scales the current concentration. A ratio of 2.5 at concentration 0.4 gives
		// 1.0.
		double concentrationBound = (peakConcentration.getValue() * maxRangeRatio);
		
		return concentrationBound;
	}
	
	/**
	 * Determine the minimum shape height for a line to be considered: 1% of the
	 * largest shape height at any of the compound's lines, or 0 if there is none.
	 */
	private static double maxHeightThreshold(final SpectralAxis axis, final Compound cmpd, final CompoundSelectionShape spectrumGapShape) {
		// Negative infinity stays in place only if the compound has no lines, which gives a
		// threshold of 0.
		double threshold = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < cmpd.getClusterCount(); i++) {
			// The cast throws ClassCastException for a compound that is not a ClusteredCompound.
			for (int pi = 0, ne = ((ClusteredCompound)cmpd).getLineCount(i); pi < ne; pi++) {
				final double ppm = cmpd.getLinePosition(i, pi);
				final double height = spectrumGapShape.valueAt(axis.convert(Unit.PPM, Unit.PTS, ppm));
				
				if (height > threshold)
					threshold = height;
			}
		}
		if (Double.isInfinite(threshold))
			return 0;
		
		/* 1% of the largest height. */
		threshold *= 0.01;
		return threshold;
	}

	
}
