package bratenia.ccma.baseline;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.utils.math.ArrayStats;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public final class PeakFilter
{
	/**
	 * Find compound peak indices that may be treated as symmetrical.
	 * If no peak of the compound qualifies, returns an empty Set.
	 */
	public static Set<Integer> findPeakIndices(final Compound compound, final SpectralAxis axis)
	{
		// Starts as the shared immutable empty set, which is what every early exit and rejection
		// path returns.
		Set<Integer> peakIndexSet = Collections.emptySet();
		
		// Only peak-based compounds on an axis with data are examined. Any null input gives the
		// empty set instead of an exception.
		if (axis == null || axis.getData() == null || compound == null || compound.getAnalysisMethod() != AnalysisMethod.PEAK_BASED)
			return peakIndexSet;
		
		// The compound's shape is built once and reused for every peak. If it is empty, no peak
		// can be tested.
		final CompoundSelectionShape spectrumGapShape = new CompoundSelectionShape(compound, axis, null, false);
		
		if (spectrumGapShape.isEmpty()) {
			peakIndexSet = Collections.emptySet();
		} else {
			final int peakCount = compound.getClusterCount();

			// The spectrum data is wrapped as a curve. It is passed to isSymmetricPeak as its
			// "shape" argument, while the compound shape is passed as "overall".
			final FrequencyTransform ft = new FrequencyTransform(axis.getData());
			// A tree set keeps the accepted indices in ascending order.
			peakIndexSet = Sets.newTreeSet();
			
			for (int i = 0; i < peakCount; i++)
				if (isSymmetricPeak(i, spectrumGapShape, ft, compound, axis))
					peakIndexSet.add(i);
			
			/*
			 * If no peaks are accepted, just return an empty Set instead.
			 */
			if (peakIndexSet.isEmpty())
				peakIndexSet = Collections.emptySet();
		}
		
		assert peakIndexSet.size() <= compound.getPeakCount();
		assert peakIndexSet != null;
		
		return peakIndexSet;
	}

	/**
	 * Determines if the shape curve matches the overall curve around the lines of a peak,
	 * sampled at each line center and half a line width to either side.
	 * 
	 * Attempts to determine this by comparing ratio of peak "volume" vs deviation. */
	private static boolean isSymmetricPeak(final int peakIndex, final Curve overall, final Curve shape, final Compound compound,
			final SpectralAxis axis)
	{
		/*
		 * Use a threshold of 0.2 for the ratio of average combined deviation to
		 * average peak density.
		 */
		final double threshold = 0.2;

		boolean allSymmetric;

		// The cast throws ClassCastException if the compound is not a ClusteredCompound. Each line
		// contributes three samples: its center and half a line width to each side.
		int pointCount = ((ClusteredCompound)compound).getLineCount(peakIndex);
		
		double densitySum = 0; // running sum of sums
		double[] diffArr = new double[pointCount * 3];
		int di = 0;
		for (int i = 0; i < pointCount; i++) {
			// This value is a position in points, despite the variable name. The offsets below are
			// added in the same units.
			final double ppm = axis.convert(Unit.PPM, Unit.PTS, compound.getLinePosition(peakIndex, i));
			final double shapeNow = shape.valueAt(ppm);
			final double overallNow = overall.valueAt(ppm);

			diffArr[di++] = Math.abs(shapeNow - overallNow);

			final double peakWidthHa = compound.getLineWidth(peakIndex, i) * axis.getWidthScale() / 2;

			// Density counts only the part that both curves share, floored at 0. A line where
			// either curve is negative therefore adds nothing.
			densitySum += Math.max(0, Math.min(overallNow, shapeNow));
			final double rightOverall = overall.valueAt(ppm + peakWidthHa);
			final double rightShape = shape.valueAt(ppm + peakWidthHa);
			diffArr[di++] = Math.abs(rightShape - rightOverall);
			densitySum += Math.max(0, Math.min(rightOverall, rightShape));
			final double leftOverall = overall.valueAt(ppm - peakWidthHa);
			final double leftShape = shape.valueAt(ppm - peakWidthHa);
			diffArr[di++] = Math.abs(leftShape - leftOverall);
			densitySum += Math.max(0, Math.min(leftOverall, leftShape));
		}
		
		// With no lines, or zero shared density, the ratio is undefined, so the peak is rejected.
		if (pointCount > 0 && densitySum != 0) {
			// Both averages divide by the same sample count (3 per line), so the ratio equals sum
			// of differences over sum of densities. For example, a mean difference of 0.1 against
			// a mean density of 1.0 gives 0.1, which is below 0.2 and so accepted.
			double avgDensity = densitySum / diffArr.length;
			double avgDiff = ArrayStats.mean(diffArr);
			allSymmetric = (avgDiff/avgDensity < threshold);
		} else {
			allSymmetric = false;
		}

		return allSymmetric;
	}
	
}
