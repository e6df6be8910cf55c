package bratenia.ccma.baseline;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.PhReferences;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.RatioFormulas;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Utilities for detecting spectrum pH from reference compound peaks.
 * 
 */
public final class PhFinder
{
	private PhFinder()
	{
		// Throwing here stops instantiation even through reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * Detect the pH, if possible, using imidazole, creatinine and/or DFTMP.
	 * @return The detected spectrum pH, or null if it could not be determined.
	 */
	public static final PH detectPh(final SpectralAxis axis)
	{
		PH imidazolePh = null;
		PH creatininePh = null;
		PH dftmpPh = null;
		PH detectedPh = null;
		
		// Without calibration data, no reference is searched and the result is null.
		if (axis != null && ! axis.getCalibrationEditor().getCalibration().isEmpty()) {
			imidazolePh = detectImidazolePh(axis);
			if (imidazolePh == null)
				Log.log("Couldn't detect pH using IMIDAZOLE.");
			else
				Log.logFormat("Found pH of %.2f using IMIDAZOLE.\n", imidazolePh.getValue());
			
			creatininePh = detectCreatininePh(axis);
			if (creatininePh == null)
				Log.log("Couldn't detect pH using CREATININE.");
			else
				Log.logFormat("Found pH of %.2f using CREATININE.\n", creatininePh.getValue());
			
			dftmpPh = detectDftmpPh(axis);
			if (dftmpPh == null)
				Log.log("Couldn't detect pH using DFTMP.");
			else
				Log.logFormat("Found pH of %.2f using DFTMP.\n", dftmpPh.getValue());
			
			// All three references are always searched and logged before one is chosen.
			detectedPh = chooseBestPh(imidazolePh, creatininePh, dftmpPh);
			
			if (detectedPh == null) {
				Log.log("Couldn't determine Spectrum pH");
			} else {
				String comment = "";
				// The comparison is by identity, so it tells which detector's object won. A DFTMP
				// result gets no suffix.
				if (detectedPh == creatininePh)
					comment = " (using creatinine)";
				else if (detectedPh == imidazolePh)
					comment = " (using imidazole)";
				Log.logFormat("FINAL SPECTRUM PH: %.2f %s\n", detectedPh.getValue(), comment);
			}
		}
		else
		{
			Log.log("Can't detect pH accurately when there is no CSI.");
		}

		return detectedPh;
	}

	/**
	 * Determine which, if any, pH detection reference is to be used
	 * to define the spectrum's effective pH.
	 */
	private static final PH chooseBestPh(PH imidazolePh, PH creatininePh, PH dftmpPh)
	{
		PH result = null;
		// Imidazole's lower limit and creatinine's upper limit must be the same value, and the
		// assertion below checks this.
		final double creatinineVsImidazoleThreshold = PhReferences.IMIDAZOLE.getValidRange().getLower();
		assert PhReferences.CREATININE.getValidRange().getUpper() == creatinineVsImidazoleThreshold;

		
		// A DFTMP result inside its valid range takes precedence over both other references.
		if (dftmpPh != null && PhReferences.DFTMP.getValidRange().contains(dftmpPh.getValue()))
			result = dftmpPh;
		else if (imidazolePh == null || creatininePh == null) {
			if (imidazolePh != null) {
				assert imidazolePh.getValue() >= creatinineVsImidazoleThreshold;
				result = imidazolePh;
			} else if (creatininePh != null) {
				assert creatininePh.getValue() <= creatinineVsImidazoleThreshold;
				result = creatininePh;
			}
		} else {
			final double creatininePhValue = creatininePh.getValue();
			// When both are found, creatinine's own value decides: below the shared limit
			// creatinine is used, otherwise imidazole.
			result = creatininePhValue < creatinineVsImidazoleThreshold ? creatininePh : imidazolePh;
		}
		
		return result;
	}

	/**
	 * Detect the pH of a spectrum using Imidazole. In this method, we find the
	 * peaks of the Imidazole C2H & C4H.
	 * 
	 * @param axis The spectrum to search for imidazole.
	 * @return The result of a ph transformation using available peaks and reference, null upon failure.
	 */
	private static final PH detectImidazolePh(final SpectralAxis axis)
	{
		/*
		 * Look ranges
		 */
		final Range<Double> firstRange = new Range<Double>(7.100d, 7.500d).expand(-0.2, 0.2);
		// This range is an offset relative to the C2H position, not an absolute ppm window.
		final Range<Double> secondRange = new Range<Double>(0.63333d, 1.225d);

		final int maxColumns = 4;
		final double scalarMax = 1.0;

		final int secondRangeMaxColumns = 4;
		// C4H peaks need to reach only 0.3 of the DSS level, whereas C2H peaks must reach the full
		// level.
		final double secondRangeScalarMax = 0.3;
		
		final Range<Double> heightRatioAcceptRange = new Range<Double>(0.04, 0.65);
		PH phMeasurement = null;
		
		if (axis != null)
		{
			// refModFreq holds the sweep width (Hz) and sw the magnet frequency (MHz), the order in
			// which findProminentPeaksInRange and the point/ppm formulas below take them.
			final double sw = axis.getReferenceFrequency();
			final double refModFreq = axis.getSweepWidth();
			final double[] freqData = axis.getData();
			if (freqData == null) {
				Log.log("Warning: frequency data error while finding PH w/Imidazole");
				return null;
			}

			/*
			 * 1st: Find DSS.
			 */
			final CalibrationEditor calibrationEditor = axis.getCalibrationEditor();
			final Calibration calibrationModel = calibrationEditor.getCalibration();
			// The DSS position is always taken at the default pH.
			final double calibrationFreq = calibrationModel.valueFor(PH.DEFAULT);
			final double dssPtr = RatioFormulas.scaleValue(calibrationFreq, calibrationEditor.getReferenceOffset(),
					freqData.length, refModFreq, sw);
			final double dssSigLevel = RatioFormulas.ratioWithCondition(calibrationModel, calibrationEditor.getReferenceWidth(), calibrationEditor.getReferenceHeight(),
			                                                            PH.DEFAULT, axis.getSweepWidth());
			Log.log("-- Searching for Imidazole...");

			final List<double[]> firstPeaks = SpectrumMath.findProminentPeaksInRange(freqData, refModFreq, sw, dssPtr, firstRange, maxColumns,
			                                                                         dssSigLevel * scalarMax, false, false);
			
			/*
			 * 2nd: Look for peaks at a reasonable distance away.
			 */
			final Iterator<double[]> firstPeakIterator = firstPeaks.iterator();
			PEAKFOR: while (firstPeakIterator.hasNext()) {
				final double[] c2hPeak = firstPeakIterator.next();
				// This converts a point position to ppm relative to DSS. Larger point indices give
				// smaller ppm values.
				final double c2hPeakFreqPpm = ((dssPtr - c2hPeak[1]) * refModFreq) / (freqData.length * sw);
				
				/*
				 * Look for C4H at provided C2H freq + C4H-relative offset of peaks in range
				 */
				Range<Double> c4hRange = new Range<Double>(c2hPeakFreqPpm + secondRange.getLower(), c2hPeakFreqPpm + secondRange.getUpper());
				// For example, C2H at 7.3 ppm gives a C4H search window of about 7.933 to 8.525
				// ppm.
				final List<double[]> secondPeaks = SpectrumMath.findProminentPeaksInRange(freqData, refModFreq, sw, dssPtr, c4hRange,
				                                                                          secondRangeMaxColumns, dssSigLevel * secondRangeScalarMax,
				                                                                          false, false);
				/*
				 * see if resulting peaks match C2H.
				 */
				PeakForPeak: for (double[] c4hPeak : secondPeaks) {
					
					/*
					 * Compare peak heights ratio with expected from reference,
					 * if it's outside the accepted variation don't use this
					 * pairing.
					 */
					final double peakHeightRatio = c4hPeak[0] / c2hPeak[0]; 
					if (! heightRatioAcceptRange.contains(peakHeightRatio))
						continue PeakForPeak;
					
					final double c4hPeakFreqPpm = ((dssPtr - c4hPeak[1]) * refModFreq) / (freqData.length * sw);
					
					Log.logFormat("Found imidazole LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", c4hPeak[0], c4hPeak[1], c4hPeakFreqPpm, c4hPeak[2]);
					Log.logFormat("Found imidazole RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", c2hPeak[0], c2hPeak[1], c2hPeakFreqPpm, c2hPeak[2]);
					
					phMeasurement = phFromImidazolePeaks(c4hPeakFreqPpm, c2hPeakFreqPpm);
					// The first accepted pairing wins, and any remaining candidates are not
					// examined.
					break PEAKFOR;
				}
				
				// The message is logged only when the last C2H candidate yields no match.
				if (! firstPeakIterator.hasNext())
					Log.log("Couldn't find imidazole peaks!");
			}
		}

		return phMeasurement;
	}

	/**
	 * Detect the PH of a spectrum using Creatinine. In this method,
	 * we find two peaks of Creatinine in their respective ranges.
	 * 
	 * @param axis The spectrum to search for creatinine.
	 * @return The result of a ph transformation using available peaks and reference, null upon failure.
	 */
	private static final PH detectCreatininePh(final SpectralAxis axis)
	{
		/*
		 * Look ranges
		 */
		final Range<Double> firstRange = new Range<Double>(4.042, 4.289).expand(-0.2, 0.2);
		// Unlike imidazole, the second range is absolute, so it does not depend on the first peak.
		final Range<Double> secondRange = new Range<Double>(3.0, 3.160).expand(-0.2, 0.2);

		final int maxColumns = 4;
		final double scalarMax = 0.35f;

		final int secondRangeMaxColumns = 4;
		final double secondRangeScalarMax = 1.0f;
		
		final Range<Double> heightRatioAcceptRange = new Range<Double>(0.05, 0.85);
		
		PH phMeasurement = null;
		
		if (axis != null)
		{
			// refModFreq holds the sweep width (Hz) and sw the magnet frequency (MHz), the order in
			// which findProminentPeaksInRange and the point/ppm formulas below take them.
			final double sw = axis.getReferenceFrequency();
			final double refModFreq = axis.getSweepWidth();
			final double[] freqData = axis.getData();
			if (freqData == null) {
				Log.log("Warning: frequency data error while finding PH w/Creatinine");
				return null;
			}

			/*
			 * 1st: Find DSS.
			 */
			final CalibrationEditor calibrationEditor = axis.getCalibrationEditor();
			final Calibration calibrationModel = calibrationEditor.getCalibration();
			final double calibrationFreq = calibrationModel.valueFor(PH.DEFAULT);
			final double dssPtr = RatioFormulas.scaleValue(calibrationFreq, calibrationEditor.getReferenceOffset(), freqData.length, refModFreq, sw);
			// Unlike the imidazole and DFTMP searches, the significance level here uses the axis
			// pH instead of the default.
			final double dssSigLevel = RatioFormulas.ratioWithCondition(calibrationModel, calibrationEditor.getReferenceWidth(), calibrationEditor.getReferenceHeight(), axis.getPh(), axis.getSweepWidth());
			Log.log("--Searching for Creatinine...");

			final List<double[]> firstPeaks = SpectrumMath.findProminentPeaksInRange(freqData, refModFreq, sw, dssPtr, firstRange, maxColumns, dssSigLevel * scalarMax, false, false);

			final Iterator<double[]> firstPeakIterator = firstPeaks.iterator();
			FirstPeaksFor: while (firstPeakIterator.hasNext()) {
				final double[] c1c4Peak = firstPeakIterator.next();
				/*
				 * Convert peak frequency to ppm & look for second peaks.
				 */
				final double firstPeakFreqPpm = ((dssPtr - c1c4Peak[1]) * refModFreq) / (freqData.length * sw);

				/*
				 * Look for C5CH3 in its own range.
				 */
				final List<double[]> secondPeaks = SpectrumMath.findProminentPeaksInRange(freqData, refModFreq, sw, dssPtr, secondRange, secondRangeMaxColumns, dssSigLevel * secondRangeScalarMax, false, false);
				
				/*
				 * see if resulting peaks match the first peak.
				 */
				PeakForPeak: for (double[] c5ch3Peak : secondPeaks) {
					
					/*
					 * Compare peak heights ratio with expected from reference,
					 * if it's outside the accepted variation don't use this
					 * pairing.
					 */
					final double peakHeightRatio = c1c4Peak[0] / c5ch3Peak[0]; 
					// The ratio is the C1C4 height over the C5CH3 height.
					if (! heightRatioAcceptRange.contains(peakHeightRatio))
						continue PeakForPeak;
					

					final double c5ch3PeakFreqPpm = ((dssPtr - c5ch3Peak[1]) * refModFreq) / (freqData.length * sw);
					
					Log.logFormat("Found creatinine LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", c1c4Peak[0], c1c4Peak[1], firstPeakFreqPpm, c1c4Peak[2]);
					Log.logFormat("Found creatinine RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", c5ch3Peak[0], c5ch3Peak[1], c5ch3PeakFreqPpm, c5ch3Peak[2]);

					phMeasurement = phFromCreatininePeaks(firstPeakFreqPpm, c5ch3PeakFreqPpm);
					break FirstPeaksFor;
				}
				
				if (! firstPeakIterator.hasNext())
					Log.log("Couldn't find creatinine peaks");
			}
		}

		return phMeasurement;
	}
	
	/**
	 * Detect the PH of a spectrum using DFTMP. In this method, we find the first DFTMP peak
	 * in its range.
	 * @param axis The spectrum to search for DFTMP.
	 * @return The result of a ph transformation using available peaks and reference, null upon failure.
	 */
	private static final PH detectDftmpPh(final SpectralAxis axis)
	{
		/*
		 * Look ranges
		 */
		final Range<Double> firstRange = new Range<Double>(0.1898, 0.2206);

		// Only one candidate is requested. Its minimum height is a preference multiple of the DSS
		// level.
		final int firstRangeMaxColumns = 1;
		final double firstRangeScalarMax = Preferences.getDouble("platform.phfinder.dftmp.minpeakheight.si");
		
		PH phMeasurement = null;
		
		if (axis != null)
		{
			// refModFreq holds the sweep width (Hz) and sw the magnet frequency (MHz), the order in
			// which findProminentPeaksInRange and the point/ppm formulas below take them.
			final double sw = axis.getReferenceFrequency();
			final double refModFreq = axis.getSweepWidth();
			final double[] freqData = axis.getData();
			if (freqData == null) {
				Log.log("Warning: frequency data error while finding PH w/DFTMP");
				return null;
			}

			/*
			 * 1st: Find DSS.
			 */
			final CalibrationEditor calibrationEditor = axis.getCalibrationEditor();
			final Calibration calibrationModel = calibrationEditor.getCalibration();
			final double calibrationFreq = calibrationModel.valueFor(PH.DEFAULT);
			final double dssPtr = RatioFormulas.scaleValue(calibrationFreq, calibrationEditor.getReferenceOffset(), freqData.length, refModFreq, sw);
			final double dssSigLevel = RatioFormulas.ratioWithCondition(calibrationModel, calibrationEditor.getReferenceWidth(), calibrationEditor.getReferenceHeight(), PH.DEFAULT, axis.getSweepWidth());
			Log.log("--Searching for DFTMP...");

			final List<double[]> firstPeaks = SpectrumMath.findProminentPeaksInRange(freqData, refModFreq, sw, dssPtr, firstRange, firstRangeMaxColumns, dssSigLevel * firstRangeScalarMax, false, false);
			
			// If no peak is found, the result stays null and nothing is logged.
			if (! firstPeaks.isEmpty()) {
				/*
				 * just take the firstmost peak.
				 */
				double[] peak = firstPeaks.get(0);
				final double peakFreqPpm = ((dssPtr - peak[1]) * refModFreq) / (freqData.length * sw);
				
				Log.logFormat("Found DFTMP peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", peak[0], peak[1], peakFreqPpm, peak[2]);
				
				phMeasurement = phFromDftmpPeak(peakFreqPpm);
			}
		}

		return phMeasurement;
	}
	
	
	
	private static final PH phFromImidazolePeaks(final double c4h, final double c2h) {
		// The peaks are passed to computePh in the order C4H, then C2H.
		final double[] ppmPeaks = new double[] {c4h, c2h};
		return PhReferences.IMIDAZOLE.computePh(ppmPeaks);
	}
	
	private static final PH phFromCreatininePeaks(final double c1c4, final double c5ch3) {
		// The peaks are passed to computePh in the order C1C4, then C5CH3.
		final double[] ppmPeaks = new double[] {c1c4, c5ch3};
		return PhReferences.CREATININE.computePh(ppmPeaks);
	}

	private static final PH phFromDftmpPeak(final double dftmpPeak) {
		final double[] ppmPeaks = new double[] {dftmpPeak};
		return PhReferences.DFTMP.computePh(ppmPeaks);
	}
}
