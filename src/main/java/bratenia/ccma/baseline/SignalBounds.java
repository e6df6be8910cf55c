package bratenia.ccma.baseline;

import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.core.units.PH;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Class to find a region of spectral data that is signal with high confidence.
 */
public final class SignalBounds
{	
	/**
	 * Find signal bounds, optionally adjusted for temperature.
	 * @param aAccountForTemp  true = apply temperature correction to the center,
	 * false = center on the middle of the data
	 */
	public final static Range findSignalBounds(SpectralAxis aAxis, 
		boolean aAccountForTemp)
	{
		Preconditions.checkNotNull(aAxis);
		
		double freq = aAxis.getMagnetFreq();
		double sRate = aAxis.getWidth();
		double[] data = aAxis.getData();
		
		Preconditions.checkArgument(freq > 1.0);
		Preconditions.checkArgument(sRate > 1.0);
		Preconditions.checkNotNull(data);
		Preconditions.checkArgument(data.length > 2);
		
		// Find center based on temperature
		int centerIdx;
		if (aAccountForTemp)
		{
			CalibrationEditor cal = aAxis.getCalibration();
			double calC = cal.getMeasured();
			double tC = cal.getSpectrum().getValue(PH.DEFAULT);
			// The shift is the predicted position at 298 minus the spectrum's temperature value,
			// both in ppm.
			double diff = temperatureCorrection(298d) - tC;
			// convert difference to ppm * magnet-freq / sample-rate * data.length
			diff = (diff * data.length * freq) / sRate;
			centerIdx = (int)Math.round(calC - diff);
		}
		else centerIdx = data.length / 2;
		
		// Find bounds based on Hz of data
		double hzScale = (double)data.length / sRate;
		// The inner bound sits 75 Hz from centre and the outer bound 125 Hz. For example, 1000
		// points over 1000 Hz gives 75 and 125 points.
		int semiMinWidth = (int)(75d * hzScale);
		int semiMaxWidth = (int)(125d * hzScale);
		
		int idxMinNeg = centerIdx - semiMinWidth;
		int idxMinPos = centerIdx + semiMinWidth;
		int idxMaxNeg = centerIdx - semiMaxWidth;
		int idxMaxPos = centerIdx + semiMaxWidth;
		int xBound1 = Math.min(data.length - 1, Math.max(0, idxMaxNeg));
		int xBound2 = Math.min(data.length - 1, Math.max(0, idxMinNeg));
		int xBound3 = Math.min(data.length - 1, Math.max(0, idxMaxPos));
		int xBound4 = Math.min(data.length - 1, Math.max(0, idxMinPos));
		
		// Extend bounds using noise level
		final double threshold = 15.0d * SpectrumMath.estimateNoise(aAxis);
		// The inner bounds walk outward while the data stays above 15 times the noise, stopping at
		// the outer bound or the array edge.
		if (xBound2 > xBound1) {
			int i = xBound2;
			while(Math.abs(data[i]) > threshold && i > xBound1 && i > 0) i--;
			xBound2 = i;
		}
		if (xBound4 < xBound3) {
			int i = xBound4;
			while(Math.abs(data[i]) > threshold && i < xBound3 && i < data.length - 1) i++;
			xBound4 = i;
		}
		
		// The range is in indices, not ppm, and runs from the left inner bound to the right inner
		// bound.
		return new Range(xBound2, xBound4);
	}
	
	private final static double temperatureCorrection(double x)
	{
		return 4.742 + (-0.0119 * (x - 300));
	}
}
