package bratenia.ccma.shimcorrection;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.preferences.ProcessingDefaults;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

/**
 * Utility class which creates an appropriate reference peak for a
 * {@link ShimCorrection}. The parameters for the reference peak are autofitted
 * on the given {@link SpectralAxis}, or taken from its
 * {@link CalibrationEditor CalibrationEditor's} calibration peak when the
 * autofit fails.
 */
public final class ShimCorrectionReference {
	/**
	 * Creates a new reference peak for the specified {@link SpectralAxis} to be
	 * used in shim correction transformations.
	 * @param axis
	 *            the spectral axis which we want to fit a reference peak for
	 * @param strict
	 *            {@code true} to disallow use of the spectral axis' calibration
	 *            peak as a reference peak in case an appropriate reference can't
	 *            be found by autofitting
	 * @return a new {@link ShimCorrection} object defining a reference peak for
	 *         the specified {@link SpectralAxis} to be used in shim correction
	 *         transformations, or {@code null} if a reference peak couldn't be
	 *         found related to the specified {@link SpectralAxis}.
	 */
	public static final ShimCorrection createReference(final SpectralAxis axis, final boolean strict) {
		// Both bounds are fed to the Hz-to-points width conversion below.
		final double peakSearchMinWidthHz = 3.34;
		final double peakSearchMaxWidthHz = 4.67;

		final CalibrationEditor calibrationEditor = axis.getCalibrationEditor();
		// A null result means the autofit failed; every later step still runs, and only the final
		// block decides whether the result is kept.
		final double[] args = BaselineEstimator.computeBaseline(axis, axis.getOriginPpm());

		final double maxPeakHeight;
		double peakCenterPts;
		final double noiseHeight;
		// When the autofit fails, the calibration peak's height, center and width take the places
		// of the fitted height, center and noise height.
		if (args == null) {
			// Use the calibration peak to fill in reference peak parameters
			maxPeakHeight = calibrationEditor.getPeakHeight();
			peakCenterPts = calibrationEditor.getPeakCenter();
			noiseHeight = calibrationEditor.getPeakWidth();
		} else {
			maxPeakHeight = args[0];
			peakCenterPts = args[1];
			noiseHeight = args[2];
		}

		final Range peakWidthRangeHz = new Range(//
				axis.convertWidth(Unit.HZ, Unit.PTS, AppDefaults.peakWidthRange.getLower()), //
				axis.convertWidth(Unit.HZ, Unit.PTS, AppDefaults.peakWidthRange.getUpper()));
		// The noise height is clamped into the allowed peak width range, which is expressed in
		// points, so the result is always inside the application's width bounds.
		final double peakWidthHz = peakWidthRangeHz.clamp(noiseHeight);

		final double spectralWidth = axis.getSpectralWidth();

		// Scale the frequency range by the spectral width
		final Range freqRangePpm = ProcessingDefaults.shimCorrectionFreqRange;
		final double minFreqHz = freqRangePpm.getLower() * spectralWidth;
		final double maxFreqHz = freqRangePpm.getUpper() * spectralWidth;
		final Range freqRangeHz = new Range(minFreqHz, maxFreqHz);
		// The reference frequency is the peak height clamped to the frequency range scaled by the
		// spectral width. For example, range 0.1 to 0.2 with a spectral width of 6000 allows 600
		// to 1200.
		final double referenceFreqHz = freqRangeHz.clamp(maxPeakHeight);

		// Fall back to the middle of the spectrum if the center is too close to an edge
		if (peakCenterPts < 2 || peakCenterPts > axis.getSize() - 3)
			peakCenterPts = axis.getSize() / 2;

		final int width = 1000;
		// The reference frequency is split into 1000 steps. For example, 1200 gives a step of 1.2.
		final double stepHz = referenceFreqHz / width;

		double gaussianSigmas = DistributionFactory.estimateSpread(referenceFreqHz, //
				peakCenterPts, peakWidthHz, stepHz).getSpread() / 2.0;

		// Ensure minimal constraints when autofitting peak
		final double minPeakWidthPts = axis.convertWidth(Unit.HZ, Unit.PTS, peakSearchMinWidthHz);
		// A spread at or below the minimum width is replaced by twice that minimum, not raised
		// just to it.
		if (gaussianSigmas <= minPeakWidthPts)
			gaussianSigmas = 2 * minPeakWidthPts;

		// Make sure the peak is on screen.
		if (peakCenterPts - gaussianSigmas < 0)
			gaussianSigmas = peakCenterPts;
		// After both edge checks, center minus sigmas stays at or above 0 and center plus sigmas
		// stays at or below size - 1.
		if (peakCenterPts + gaussianSigmas > axis.getSize() - 1)
			gaussianSigmas = Math.min(gaussianSigmas, axis.getSize() - 1 - peakCenterPts);

		final double shapeFactor = 0.024493863421797966;

		final Calibration calibration = axis.getCalibrationEditor().getCalibration();
		// The flag is true only for the real or complex CSI reference types.
		final boolean complexCsi = CsiReferenceTypes.REAL_CSI.equals(calibration) //
				|| CsiReferenceTypes.COMPLEX_CSI.equals(calibration);

		ShimCorrection result = new ShimCorrection( //
				peakCenterPts, //
				referenceFreqHz, //
				peakWidthHz, //
				gaussianSigmas, //
				complexCsi, //
				minPeakWidthPts, //
				shapeFactor, //
				Integer.MAX_VALUE);

		// The result is already built; this block only decides whether a fallback built from
		// calibration values may be returned.
		if (args == null) {
			Log.log("Couldn't autofit Shim Correction reference peak.");
			if (strict) {
				Log.log("Strict Shim Correction cannot be created.");
				result = null;
			} else if (calibrationEditor.getCalibration().isImaginary()) {
				Log.log("Can't use imaginary CSI to perform Shim Correction.");
				result = null;
			} else {
				Log.log("Using the spectrum's calibration peak instead.");
			}
		}
		return result;
	}
}
