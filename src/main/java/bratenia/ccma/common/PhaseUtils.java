package bratenia.ccma.common;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.EvaluationContext;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.app.ui.markup.format.NumberFormatter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Phase transformation utilities.
 */
public final class PhaseUtils {
	/**
	 * Creates a new {@link PhaseUtils} object.
	 */
	private PhaseUtils() {
		// Throwing here also stops reflective instantiation of this static-only class.
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks whether every peak of the given cluster has phase data.
	 * @param compound
	 *            Compound
	 * @param typeCode
	 *            type code
	 * @return has phase data
	 */
	public static boolean hasPhaseData(final Compound compound, final int typeCode) {
		Preconditions.checkNotNull(compound);
		boolean hasData = true;
		// The cast assumes the compound is a ClusteredCompound; any other type throws
		// ClassCastException here.
		final int clusterSize = ((ClusteredCompound) compound).getClusterSize(typeCode);
		// An empty cluster counts as having no phase data, not as vacuously having it.
		if (clusterSize == 0)
			hasData = false;
		else
			for (int i = 0; i < clusterSize; i++)
				if (!((ClusteredCompound) compound).getPeak(typeCode, i).hasParameter("ph")) {
					hasData = false;
					break;
				}
		return hasData;
	}

	private static final NumberFormatter formatter = new NumberFormatter(10, 10);

	/**
	 * @param compound
	 *            input compound
	 * @param ppm
	 *            ppm
	 * @param tolerance
	 *            tolerance
	 * @param allowedPeaks
	 *            allowed peaks
	 * @return the nearest of the allowed points to ppm or null if no point
	 *         meets the tolerance.
	 */
	public static ClusterIndex findNearestPeak(final Compound compound, final double ppm, final double tolerance,
			final Set<ClusterIndex> allowedPeaks) {
		Preconditions.checkArgument(compound != null);
		ClusterIndex result = null;

		final int size = compound.getClusterCount();
		// A null set means all peaks of every cluster are candidates.
		Set<ClusterIndex> comparable = allowedPeaks;
		if (comparable == null) {
			comparable = Sets.newHashSet();
			for (int i = 0; i < size; ++i) {
				final int clusterSize = ((ClusteredCompound) compound).getClusterSize(i);
				for (int j = 0; j < clusterSize; ++j)
					comparable.add(new ClusterIndex(i, j));
			}
		}
		// Ties keep the first element met, so with a hash set the winner among equal distances
		// depends on iteration order.
		double nearest = Double.MAX_VALUE;
		for (final ClusterIndex element : comparable) {
			final double elementDiff = Math.abs(ppm - compound.getPpm(element.getGroup(), element.getElement()));
			if (elementDiff < nearest) {
				nearest = elementDiff;
				result = element;
			}
		}
		// The nearest peak is found first and then dropped if it lies beyond the tolerance. A
		// distance exactly equal to the tolerance is accepted.
		if (result != null && nearest > tolerance)
			result = null;
		return result;
	}

	/**
	 * @param compound
	 *            compound
	 * @param clusterIndex
	 *            cluster index
	 * @return range
	 */
	public static Range getPeakRange(final Compound compound, final int clusterIndex) {
		Range peakRangePpm = compound.getRange(clusterIndex);

		// Replace infinite bounds with an offset around the peak location
		if (peakRangePpm.isUnbounded()) {
			final double peakLocation = compound.getLocation(clusterIndex);
			peakRangePpm = compound.getRange(clusterIndex);

			final double upper = peakRangePpm.getUpper().isInfinite() ? //
					peakLocation + AppDefaults.infiniteOffset : //
					peakRangePpm.getUpper();
			final double lower = peakRangePpm.getLower().isInfinite() ? //
					peakLocation - AppDefaults.infiniteOffset : //
					peakRangePpm.getLower();
			// Arguments are passed upper first, then lower.
			peakRangePpm = new Range(upper, lower);
		}

		return peakRangePpm;
	}

	/**
	 * Regenerates all phase expressions for the given compound, based on the
	 * phase expressions it currently has. The pivot from the original expression
	 * is discarded, and a new, normalized pivot is built. The original pivot
	 * coefficient is carried over to the new pivot coefficient.
	 * <p>
	 * The ratio expression is reconfigured accordingly for the new pivot
	 * coefficient.
	 * <p>
	 * Note that the specified compound is modified.
	 * @param axis
	 *            axis
	 * @param compound
	 *            compound to modify
	 */
	public static void regeneratePhaseExpressions(final SpectralAxis axis, final Compound compound) {
		if (axis == null || compound == null)
			throw new IllegalArgumentException();

		// The copy exists only to give an evaluation context tied to the axis; expressions are
		// evaluated there and written back into the original compound.
		final Compound copy = new Compound();
		copy.setSpectralAxis(axis);
		final EvaluationContext context = copy.getContext();
		for (int group = 0; group < compound.getClusterCount(); group++)
			for (int element = 0; element < ((ClusteredCompound) compound).getClusterSize(group); element++) {
				final double phase;
				final double ratio;
				try {
					final Expression phaseExpression = ((ClusteredCompound) compound).getPhaseExpression(group,
							element);
					final Expression ratioExpression = compound.getRatioExpression(group, element);
					// Evaluated values are clamped to widthRange and areaRange before use, so
					// formatPhaseFactor's contains check cannot reject them.
					phase = AppDefaults.widthRange.clamp(phaseExpression.evaluate(context)).doubleValue();
					ratio = AppDefaults.areaRange.clamp(ratioExpression.evaluate(context)).doubleValue();
				} catch (final ExpressionException e) {
					// Any evaluation failure aborts the whole regeneration. Peaks already
					// rewritten keep their new expressions.
					throw new RuntimeException(e);
				}

				final Expression updatedPhaseExpression = phaseExpression(axis, phase);
				final Expression updatedRatioExpression = phaseRatioExpression(axis, ratio, phase);
				compound.setPhaseExpression(group, element, updatedPhaseExpression);
				compound.setRatioExpression(group, element, updatedRatioExpression);
			}
	}

	/**
	 * Generates a phase expression.
	 * @param axis
	 *            axis
	 * @param pivotCoeff
	 *            pivot coefficient
	 * @return a phase expression
	 */
	public static Expression phaseExpression(final SpectralAxis axis, final double pivotCoeff) {
		if (axis == null)
			throw new IllegalArgumentException();
		final double pivotPts = AppDefaults.widthRange.clamp(pivotCoeff);
		// The quoted warning text becomes part of the parsed expression.
		final String s = "'** WARNING: this expression will be automatically regenerated! **'\n\n";
		return Expression.parse(s + formatPhaseFactor(axis, pivotPts));
	}

	/**
	 * Generates formatted phase factor expression part.
	 * @param axis
	 *            axis
	 * @param pivotCoeff
	 *            pivot coefficient
	 * @return formatted phase factor
	 */
	private static String formatPhaseFactor(final SpectralAxis axis, final double pivotCoeff) {
		if (axis == null || !AppDefaults.widthRange.contains(pivotCoeff))
			throw new IllegalArgumentException();
		// Converts the axis standard width (ppsw, in points) to Hz and scales it by
		// (coefficient - 1), so the expression gives the coefficient back on this axis.
		final double pivot = axis.convertWidth(Unit.PTS, Unit.HZ, axis.getHzWidth()) * (pivotCoeff - 1);
		return formatter.format(pivot) + "*pphz/ppsw+1";
	}

	/**
	 * Generates a phase ratio expression.
	 * @param axis
	 *            axis
	 * @param ratio
	 *            ratio coefficient
	 * @param pivotCoeff
	 *            pivot coefficient
	 * @return a phase ratio expression
	 */
	public static Expression phaseRatioExpression(final SpectralAxis axis, final double ratio,
			final double pivotCoeff) {
		if (axis == null)
			throw new IllegalArgumentException();
		final double pivotPts = AppDefaults.widthRange.clamp(pivotCoeff);
		final double ratioPts = AppDefaults.areaRange.clamp(ratio);
		// This product is divided by the phase factor in the expression, which keeps ratio times
		// pivot as the numerator.
		final double relativeSize = ratioPts * pivotPts;
		final String s = "'** WARNING: this expression will be automatically regenerated! **'\n\n";
		return Expression.parse(s + formatter.format(relativeSize) + "/(" + formatPhaseFactor(axis, pivotPts) + ")");
	}

	/**
	 * Summarizes the given peaks into a single height, position and width.
	 * @param compound
	 *            compound
	 * @param spectralAxis
	 *            spectral axis
	 * @param collectedPeaks
	 *            collected peaks
	 * @return SI point, PPM, HZ
	 */
	public static AcwrValue summarizePeaks(final Compound compound, final SpectralAxis spectralAxis,
			final Collection<ClusterIndex> collectedPeaks) {
		if (compound == null || spectralAxis == null || collectedPeaks == null || collectedPeaks.isEmpty())
			throw new IllegalArgumentException();

		final double siPoint;
		final double ppm;
		final double hz;
		final double[] resultTriple = new double[3];
		// A single peak returns its raw height, center and width without converting units.
		if (collectedPeaks.size() == 1) {
			for (final ClusterIndex collectedPeak : collectedPeaks) {
				resultTriple[0] = compound.getHeight(collectedPeak); // height
				resultTriple[1] = compound.getCenter(collectedPeak); // center
				resultTriple[2] = compound.getWidth(collectedPeak); // width
			}
		} else {
			double localMinPpm = Double.POSITIVE_INFINITY;
			double localMaxPpm = Double.NEGATIVE_INFINITY;
			// Negative infinity marks "no width seen yet". A peak whose width is itself negative
			// infinity would be indistinguishable from that.
			double sameForAllPeaksWidthHz = Double.NEGATIVE_INFINITY;
			boolean allSame = true;
			final AcwrValue[] points = new AcwrValue[collectedPeaks.size()];
			int index = 0;
			for (final ClusterIndex collectedPeak : collectedPeaks) {
				// Range PPM
				final double candidateCenterPpm = compound.getCenter(collectedPeak);
				localMinPpm = Math.min(localMinPpm, candidateCenterPpm);
				localMaxPpm = Math.max(localMaxPpm, candidateCenterPpm);

				// Width HZ
				final double candidateWidthHz = compound.getWidth(collectedPeak);
				if (sameForAllPeaksWidthHz == Double.NEGATIVE_INFINITY)
					sameForAllPeaksWidthHz = candidateWidthHz;
				else if (sameForAllPeaksWidthHz != candidateWidthHz)
					allSame = false;

				final double cSi = spectralAxis.convertHeight(YScale.SI, YScale.PTS, compound.getHeight(collectedPeak));
				final double cPts = spectralAxis.convertPosition(Unit.PPM, Unit.PTS, compound.getCenter(collectedPeak));
				// Per-peak values are converted to points for the weighted average.
				final double cHz = spectralAxis.getHzWidth() * compound.getWidth(collectedPeak);
				points[index++] = AcwrValue.of(cSi, cPts, cHz);
			}
			assert index == collectedPeaks.size();

			final PeakShapes weightedAverage = new PeakShapes(points);

			// Height SI
			final double heightSi = spectralAxis.convertIntensity(YScale.PTS, YScale.SI, weightedAverage.getAverage());

			// Range PPM
			final double average = (localMinPpm + localMaxPpm) / 2;

			resultTriple[0] = heightSi;
			resultTriple[1] = average;

			// Width HZ
			resultTriple[2] = allSame ? sameForAllPeaksWidthHz : 0.;
		}
		siPoint = resultTriple[0];
		ppm = resultTriple[1];
		hz = resultTriple[2];

		return AcwrValue.of(siPoint, ppm, hz);
	}

	/**
	 * Creates a map with the normalized weights of all the peaks points
	 * passed as parameter. The normalization is based on the maximum height
	 * of all the peaks.
	 * @param compound
	 *            the compound.
	 * @param collectedPeaks
	 *            the collected peaks.
	 * @return weights of the valid points.
	 */
	public static PeakWeightMap normalizedWeights(final Compound compound,
			final Collection<ClusterIndex> collectedPeaks) {
		final PeakWeightMap weights = new PeakWeightMap();
		double maximumHeight = 0;
		for (final ClusterIndex peak : collectedPeaks) {
			final double height = compound.getHeight(peak);
			if (height > maximumHeight)
				maximumHeight = height;
		}
		for (final ClusterIndex peak : collectedPeaks) {
			final double height = compound.getHeight(peak);
			// When no height is positive the maximum stays 0, and every weight is 1 to avoid
			// dividing by zero. Negative heights then give negative weights whenever some height
			// is positive.
			final double val = maximumHeight == 0 ? 1d : height / maximumHeight;
			weights.put(peak, val);
		}
		return weights;
	}

	/**
	 * Class used to hold the normalized weights of the peaks.
	 */
	public static class PeakWeightMap extends HashMap<ClusterIndex, Double> {
		/**
		 * Creates a new {@link PeakWeightMap} object.
		 */
		private PeakWeightMap() {
			super();
		}

		/**
		 * All peaks valid.
		 * @param compound
		 *            the compound.
		 * @return the peaks are valid
		 */
		@SuppressWarnings("unused")
		public boolean allPeaksValid(final Compound compound) {
			if (compound == null)
				throw new IllegalArgumentException();
			for (final ClusterIndex peak : keySet())
				if (!compound.isValid(peak))
					return false;
			return true;
		}
	}
}
