package bratenia.ccma.fitting;

import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.workload.AcwrValue;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Finds peaks in a point region by runs of negative smoothed second derivative; one Lorentzian fit
 * of the tallest point sets the smoothing.
 */
final class PeakPicker
{
	public List<AcwrValue> findPeaks(SpectralAxis sx, double[] data, Range hzRegion, List<AcwrValue> peaks,
            CancelToken cancelToken, Gauge gauge) {
        if (sx == null || data == null || hzRegion == null || peaks != null)
            throw new IllegalArgumentException();
        
        assert sx.getPointCount() == data.length;
        int N= data.length;
        // Hz bounds are floored and ceiled, so a partly covered point is kept; for example [10.3,
        // 20.2] becomes indices [10, 21] before clamping.
        int startIndex= (int)Math.floor(hzRegion.getMin());
        int endIndex= (int)Math.ceil(hzRegion.getMax());
        
        // the detection works on an IntRange, clamped to the data
        return detectPeaksBySecondDerivative(sx, data, new IntRange(
        					Math.max(0, startIndex), Math.min(endIndex, N-1)),
        					cancelToken, gauge);
	}
	
	// findPeaks between [startIndex, endIndex] using the second derivative method
	private List<AcwrValue> detectPeaksBySecondDerivative(SpectralAxis sx, double[] data,
									IntRange intRegion, CancelToken cancelToken, Gauge gauge) {
		if (sx == null || intRegion == null)
			throw new IllegalArgumentException();

		final double stdWidth= sx.getHzWidth();         // standard width of a peak
		double pointsPerHz= sx.hzPerPoint();
		List<AcwrValue> peaks= Lists.newArrayList();

		// make sure the region is within the spectral data's limits
		final int startIndex= Math.max(0, intRegion.start());
		final int endIndex= Math.min(data.length -1, intRegion.end());
		// Inclusive count: indices 10 to 21 give N = 12.
		final int N= endIndex - startIndex +1;
		Log.log("points per Hz " +pointsPerHz);
		Log.log("stdwidth " + stdWidth);
		Log.log("region= [" +startIndex +", " +endIndex +"]+ length= " +N);
		
		// copy the subarray into a new array. simplifies references
		final double[] y= new double[N];
		// y[0] is data[startIndex]; every position reported later adds startIndex back to return
		// to full-data indices.
		for (int i=0; i< N; ++i) y[i]= data[i+startIndex];

		//
		// check for a noisy region
		//
		double noiseLevel= SpectrumMath.noiseLevel(sx);
		Log.log("noise level in the spectrum is " + noiseLevel);
		
		// ymax starts at 0, so if no value is positive, iymax stays 0 and the guess sits at the
		// region start.
		double isum= 0.0, ymax= 0.0, yss= 0.0;
		int iymax= 0;
		for (int i=0; i < N; ++i) {
			isum += y[i];
			yss += y[i]*y[i];
			
			if (y[i] > ymax) {
				ymax= y[i];
				iymax= i;
			}
		}
		
		// Share of the region sum explained by a flat noise floor: noise 2, N 30, isum 1000 gives
		// 6%, which counts as noisy. A zero isum gives NaN, and NaN > 5 is false, so such a region
		// is not flagged.
		double shittyPercentage= 100.0 * (1 - (isum - noiseLevel*N) / isum);
		Log.log("noise percentage " +shittyPercentage);
		boolean noisyRegion= (shittyPercentage > 5.0);
		if (noisyRegion) Log.log("noisy region");
		
		// either a hardfactored cut-off or five times noise level
		double cutOff= Math.max(5.0 * noiseLevel, ymax*(0.5/100.0));
		Log.log("intensity cut-off= " +cutOff);
		        
		//
		// use that information to guess from the highest peak in the region
		//
		LineshapeFitter lsf= new LineshapeFitter(false);
		// The width factor scales 55 by the ratio of hzPerPoint to the standard width.
		lsf.setWidthFactor(55.0*sx.hzPerPoint()/sx.getHzWidth());
		List<AcwrValue> guess= Lists.newArrayList();
		// The guess index is shifted back to full-data coordinates, because the fitter is given
		// the whole data array, not y.
		guess.add(AcwrValue.of(ymax, iymax+startIndex, 5.0*stdWidth));
		final List<AcwrValue> fitPeaks= lsf.fit(sx, data, intRegion.toRange(), guess, cancelToken, gauge);

		if (fitPeaks == null) {		// failed
			Log.log("failure of individual peak fitting!");
			return peaks;
		}
		else Log.log("got one peak back: " +fitPeaks.get(0).toString());
		
		//
		// figure out chiSquare
		//
		final double[] regionFit= new double[N];	// the peak(s) that was created
		double chiSquare= 0.0, error= 0.0;		// chi-square for this fit
		double a= fitPeaks.get(0).amplitude;    // amplitude
		double c= fitPeaks.get(0).center;       // center
		double w= fitPeaks.get(0).width;        // width
		// With apc = a*w*w the profile equals a at the center and a/2 at term = w/2, so w is the
		// full width at half height in points.
		double apc= a*w*w;
		double term= 0.0;
		for (int i=0; i<regionFit.length; ++i) {
			// Lorentzian profile of the fitted peak
			term= i +startIndex -c;
			regionFit[i]= apc/(4*term*term + w*w);
			error= regionFit[i] - y[i];
			chiSquare += error*error;
		}

		// normalized chiSquare
		chiSquare /= yss;
		Log.log("chiSquare= " +chiSquare);

		//
		// is the fitted peak width more than 3 Hz
		//
    	boolean possibleWidePeak= (chiSquare < 0.05 && fitPeaks.get(0).width/pointsPerHz > 3);
		if (possibleWidePeak)
			Log.log("Detected a wide peak with width= " +w +"pts (" +w/pointsPerHz +" Hz)");

		//
		// adjust smoother factor according to noise and chi-square
		//
		double smootherFactor= 5.0;
		// pointsPerHz holds the value of hzPerPoint. The factor is truncated to an int at the
		// call, so 10 * 2.5 gives a window of 25.
		if (noisyRegion) smootherFactor= 10.0 * pointsPerHz;
		else if (possibleWidePeak) smootherFactor= 5.0 * pointsPerHz;
		else smootherFactor= 5.0;
		Log.log("smoothing factor for 2nd derivative= " +smootherFactor);
		
		//
		// calculate the second derivative with the adjusted smoother
		//
		double[] sd= Smoother.smoothDerivative(y, (int)smootherFactor, 3, 2);

		//
		// parse 2nd derivative
		//
		int consNegs= 0;			// number of consecutive negative 2nd derivs
		int peakStart= 0;           // position of start of peak (2nd derivative < 0)
		// A run must stay above the cut-off: a point below it discards the open run without adding
		// a peak. A run still open at the last point is also never added.
		for(int i= 0; i < sd.length; i++)
		{
			// if below the cut-off set consecutive negative 2nd derivatives to 0
			if (y[i] < cutOff) {
				consNegs= 0;
				continue;
			}

			//
			// if this is a negative 2nd derivative...
			//
			if (sd[i] < 0.0) {
				// The run starts at the first negative value after a reset.
				if(consNegs == 0)
					peakStart= i;
				// keep track of how many consecutive negative 2nd derivatives we find
				++consNegs;
			}
			// if this is not a negative 2nd derivative
			// is this a "real" peak? or was noise preventing the
			// derivative from turning positive?
			else {
				//
				// add to the peak list if we have at least 4 negative 2nd derivatives
				//
				if(consNegs >= 4) {
					//
					// iterate this negative 2nd derivative range for the max negative 2nd derivative
					// TODO this means that for very wide peaks the peak center guess may not
					// be anywhere near the "real center"
					//
					double maxNegIndex= peakStart + (int)(0.5*(i -peakStart)) + startIndex;
					// maxNegValue starts at 0, so only negative values move the center; if none is
					// found, the run midpoint is kept.
					double maxNegValue= 0.0, maxY= 0.0;
					for(int j= peakStart; j <= i; j++)
						if(sd[j] < maxNegValue) {
							maxNegValue = sd[j];	// 2nd derivative value
							maxY= y[j];				// intensity value
							maxNegIndex = j +startIndex;
						}
					
					// the smoothing factor parameter can warp the 2nd derivative values
					// so estimate the peak width
					double estWidth= stdWidth;
					// For a Lorentzian of height h and half-height width w, the second derivative
					// at the center is -8h/w², so w = sqrt(-8h/sd). For example, h 100 and sd -2
					// give w = 20.
					if (maxNegValue < 0.0) {
						// derived from the 2nd derivative
						estWidth= Math.sqrt(-8*maxY/maxNegValue);
						
					}
					else if(possibleWidePeak) estWidth= 5.0 * stdWidth;

					// ignore the peak if the estimated width is 55 Hz or more
					if(estWidth/pointsPerHz < 55) {
						// estWidth only decides whether the peak is kept; the stored width is
						// always 2 * stdWidth.
						Log.log("   created a peak with a=" +maxY +" c=" +maxNegIndex +" w=" +2*stdWidth);
						peaks.add(AcwrValue.of(maxY, maxNegIndex, 2 *stdWidth));
					} else
						Log.log("   DID NOT created a peak with a=" +maxY +" c=" +maxNegIndex +" w=" +estWidth);
				}
				
				// and restart the peak counter
				consNegs= 0;
			}
		}

		Log.log("found " +peaks.size() +" peaks by 2nd derivative");
		return peaks;
	}
}
