/*
 * Builds a per-index boolean mask over a spectrum's data, marking which points count as signal.
 * buildSignalMap starts from an all-false array and runs a fixed chain of filters: a high-pass
 * threshold, tall-peak areas, a central window, deleted regions and points above a baseline
 * average, then an optional sliding-window majority pass. Every filter only ever sets entries to
 * true, so the mask is the union of what each one marks. Each logs its share unless quiet. Two
 * small Comparable holders give ascending sort orders by a double score.
 */
package bratenia.ccma.baseline;

import static bratenia.ccma.core.units.Unit.HZ;
import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.common.SpectrumMath;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Algorithms for converting raw spectral data into a mask of signal and
 * not-signal, where "signal" is real data that comprises a transition peak
 * and "not-signal" is everything else.
 */
public final class SignalMapper
{
	//
	// Public methods
	//
	public static final boolean[] buildSignalMap(SpectralAxis aAxis,
		boolean aPrune, final boolean aIsQuiet)
	{
		FxThreads.setEnabled(false);
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aAxis.getData());
		Log.logUnless(aIsQuiet, "Computing signal map:");
		
		// Java initializes the array to false; applyHighPass asserts this, so it must stay the
		// first filter.
		boolean[] map = new boolean[aAxis.getSize()];
		applyHighPass(aAxis, map, aIsQuiet);
		applyTallPeak(aAxis, map, aIsQuiet);
		applyDeadRegion(aAxis, map, aIsQuiet);
		applyEffects(aAxis, map, aIsQuiet);
		applyAverage(aAxis, map, aIsQuiet);
		if (aPrune) applyIsolation(map, aIsQuiet);
		float s = 0;
		for (boolean b : map) if (b) s++;
		Log.logUnlessFormat(aIsQuiet, 
			"--> final results: %.1f%% of spectrum is signal\n", s * 100 / map.length);
		
		return map;
	}
	
	//
	// Helper methods
	//
	private final static void applyHighPass(SpectralAxis aAxis,
		boolean[] aMap, final boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		// These widths are in Hz and are converted to points with convertAxisDelta, so they keep
		// the same spectral width at any sampling density.
		final double szWndw = 50; // size of band-pass filter, in Hz
		final double minWidth = 100; // min width of pass region, in Hz
		final double szReject = 10; // size of reject region, in Hz
		
		// All points must start as 'not signal'
		for (boolean b : aMap) assert(b == false);
		
		// High-pass Filter using the Moving Mean technique
		int szMovingWndw = (int)aAxis.convertAxisDelta(HZ, PTS, szWndw);
		// Subtracting a moving mean about 50 Hz wide removes the slowly varying baseline and
		// leaves the sharp features.
		double[] x = subtractMovingMean(aAxis.getData(), szMovingWndw);
		// mnNoise is the fraction of points judged to be noise, for example 0.9.
		double mnNoise = estimateNoiseLevel(x, (int)aAxis.convertAxisDelta(HZ, PTS, minWidth));
		
		// Threshold remaining peaks --> signal
		IndexedValue[] indexedAbsVals = new IndexedValue[x.length];
		for (int i = 0; i < indexedAbsVals.length; i++)
			indexedAbsVals[i] = new IndexedValue(i, Math.abs(x[i]));
		// Ascending by magnitude, so the loop below, starting at length * mnNoise, visits only the
		// loudest (1 - mnNoise) share; with 1000 points and mnNoise 0.9 it starts at 900 and marks
		// the 100 largest points.
		Arrays.sort(indexedAbsVals);
		
		int updates = 0;
		IntRange validRange = new IntRange(0, aMap.length - 1);
		// Each loud point marks itself plus semiRejectSize neighbours on each side, clamped to the
		// array ends.
		int semiRejectSize = (int)aAxis.convertAxisDelta(HZ, PTS, szReject) / 2;
		for (int i = (int)(indexedAbsVals.length * mnNoise); 
			i < indexedAbsVals.length; i++)
		{
			int peakLoc = indexedAbsVals[i].getIndex();
			int lPeakStartIdx = validRange.clamp(peakLoc - semiRejectSize);
			int lPeakEndIdx = validRange.clamp(peakLoc + semiRejectSize);
			for (int j = lPeakStartIdx; j <= lPeakEndIdx; j++) {
				if (!aMap[j]) updates++;
				aMap[j] = true;
			}
		}
		
		// Both figures are the same count, because the map starts empty and every mark is
		// therefore new.
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'High Pass' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			updates * 100f / aMap.length, updates * 100f / aMap.length);
	}
	/**
	 * Each output point is the input minus the mean of 2*(szWndw/2)+1 samples centred on it;
	 * positions past either end repeat the edge sample, so szWndw 5 gives a 5-point window.
	 */
	private final static double[] subtractMovingMean(double[] aData, int szWndw)
	{
		Preconditions.checkNotNull(aData);
		Preconditions.checkArgument(aData.length > 0);
		Preconditions.checkArgument(szWndw > 2);
		
		double[] y = new double[aData.length];
		int lHalfWndw = szWndw / 2;
		double[] win = new double[lHalfWndw * 2 + 1];
		for (int i = 0; i < aData.length; i++) {
			int wndwIdx = 0;
			int lWndwStartIdx = i - lHalfWndw;
			int lWndwEndIdx = i + lHalfWndw;
			for (int j = lWndwStartIdx; j <= lWndwEndIdx; j++)
			{
				if (j < 0) win[wndwIdx++] = aData[0];
				else if (j >= aData.length) win[wndwIdx++] = aData[aData.length - 1];
				else win[wndwIdx++] = aData[j];
			}
			y[i] = aData[i] - ArrayStats.mean(win);
		}
		return y;
	}
	/**
	 * Returns the fraction of all points whose magnitude lies within three standard deviations of
	 * the quietest windows, a value between 0 and 1.
	 */
	private final static double estimateNoiseLevel(double[] aData, int aMinRangeSize)
	{
		Preconditions.checkNotNull(aData);
		Preconditions.checkArgument(aData.length > 0);
		Preconditions.checkArgument(aMinRangeSize >= 0);
		
		final Range cWindow = new Range(0.05, 0.35);
		final double cTrimSize = 3;
		
		// Break data into windows of minimum width
		int szRanges = (aData.length / aMinRangeSize) - 1;
		int numUsefulPoints = szRanges * aMinRangeSize;
		List<ScoredRange> ranges = new ArrayList<>(szRanges);
		for (int i = aMinRangeSize; i < numUsefulPoints; i+= aMinRangeSize)
		{
			int start = i;
			int end = i + aMinRangeSize - 1;
			double stdev = SpectrumMath.valueRange(aData, start, end).getSpread();
			ranges.add(new ScoredRange(start, end, stdev));
		}
		
		// Sort ranges by Standard-dev, low to high
		Collections.sort(ranges);
		
		// Construct array of data points from the ranges between the 5% and 35% marks of standard-dev
		int start = (int)(ranges.size() * cWindow.getLower());
		// Takes the windows between the 5% and 35% positions of the spread order, so the quietest
		// few are excluded; with 8 windows that is indices 0 and 1.
		int last = (int)(ranges.size() * cWindow.getUpper());
		double[] relevant = new double[(last - start) * aMinRangeSize];
		int size = 0;
		for (int i = start; i < last; i++)
			for (int j : ranges.get(i).getRange())
				relevant[size++] = aData[j];
		// Checks that the chosen windows together filled the array exactly.
		assert(size == relevant.length);
		
		// Compute std-dev of relevant data
		double std = ArrayStats.standardDeviation(relevant, 0, size - 1);
		
		// Set bounds based on std-dev
		int cnt = 0;
		// The result counts every point of aData, not just the windows, against the 3-sigma bound.
		final double hiBound = std * cTrimSize;
		for (double x : aData) if (Math.abs(x) <= hiBound) cnt++;
		return cnt / (double)aData.length;
	}
	private final static void applyTallPeak(SpectralAxis aAxis, 
		boolean[] aMap, final boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		final double pct = 0.94; // percentage of peak area to include as signal
		final double filterThreshold = 2.0; // multiplies mean
		
		double[] data = aAxis.getData();
		
		// Determine threshold for signal
		double mean = 0;
		// Negative values add nothing but still count in the divisor: data {4, -2, 0, 2} gives
		// mean 1.5 and minPeakHeight 3.
		for (double d : data) if (d > 0) mean += d;
		mean /= data.length;
		final double minPeakHeight = filterThreshold * mean;
		
		// Find tall peaks
		final double trimWidth = aAxis.convertAxisDelta(HZ, PTS, 1.0);
		final double lowPPMCutoff = aAxis.convertAxisUnit(PTS, PPM, 1);
		// The search range runs from point 1 to point length-2, leaving out the two end points.
		final double hiPPMCutoff = aAxis.convertAxisUnit(PTS, PPM, data.length - 2);
		DataPoint[] points = ComplexArrays.toDataPoints(data);
		ComplexArrays.scale(points, aAxis.getWidth(), 1.0);
		List<double[]> peaks = SpectrumMath.findProminentPeaksInRange(
			ComplexArrays.toReal(points),
			aAxis.getWidth(),
			aAxis.getMagnetFreq(),
			aAxis.getOriginPpm(),
			new Range(lowPPMCutoff, hiPPMCutoff),
			1000,
			minPeakHeight,
			false,
			true);
		// Trim peaks to avoid region of no return
		IntRange validRange = getActiveRange(aAxis);
		// Walking backwards lets peaks.remove(i) run without shifting entries not yet visited.
		for (int i = peaks.size() - 1; i >= 0; i--) {
			double[] p = peaks.get(i);
			// Remove peaks within the region of no return
			if (validRange.containsValue(p[1])) peaks.remove(i);
			// Trim peaks that overlap region of no return
			else {
				// Narrows the width p[2] by trimWidth while scaling p[0] so that p[0]*p[2] is
				// unchanged: p[0]=10, p[2]=5, trim 1 gives 12.5 and 4.
				p[0] = p[0] * p[2] / (p[2] - trimWidth);
				p[2] -= trimWidth;
			}
		}

		// Integrate to indices
		IntRange allIdxes = new IntRange(0, data.length - 1);
		int total = 0, updates = 0;
		Iterator<double[]> it = peaks.iterator();
		while (it.hasNext())
		{
			double[] peak = it.next();
			// pct asks the distribution for the index span holding 94% of the peak; the span is
			// clipped to the array and its end index is left unmarked.
			IntRange ppmRange = DistributionFactory.create(peak[1], peak[2], pct).getIndexRange();
			IntRange range = allIdxes.intersect(ppmRange);
			for (int i = range.getStart(); i < range.getEnd(); i++)
			{
				total++;
				if (!aMap[i]) updates++;
				aMap[i] = true;
			}
		}
		
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'Tallpeak' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			total * 100f / aMap.length, updates * 100f / aMap.length);
	}
	private final static void applyDeadRegion(SpectralAxis aAxis,
		boolean[] aMap, final boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		// Marks the central window from getActiveRange, end excluded; applyTallPeak drops peaks
		// centred here because this filter covers them.
		IntRange reg = getActiveRange(aAxis);
		int start = reg.getStart();
		int end = reg.getEnd();
		
		int total = 0, updates = 0;
		for (int i = start; i < end; i++) {
			total++;
			if (!aMap[i]) updates++;
			aMap[i] = true;
		}
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'Dead Region' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			total * 100f / aMap.length, updates * 100f / aMap.length);
	}
	private final static void applyEffects(SpectralAxis aAxis,
		boolean[] aMap, boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		final double sizeZoneSize = 100;
		
		IntRange validRange = new IntRange(0, aMap.length - 1);
		
		// Convert corrections into indices
		int centerIdx = aMap.length / 2;
		// Despite its name this is the full 100 Hz in points, applied to each side.
		int halfSizeZone = (int)aAxis.convertAxisDelta(HZ, PTS, sizeZoneSize);
		int total = 0, updates = 0;
		Collection<Correction> effects = aAxis.getCorrections();
		Iterator<Correction> it = effects.iterator();
		while (it.hasNext())
		{
			Correction c = it.next();
			// Only RegionDeletion corrections mark signal; other correction types are passed over.
			if (c instanceof RegionDeletion)
			{
				RegionDeletion rd = (RegionDeletion)c;
				IntRange idxs = rd.getRegion().getIndexRange();
				// If the deleted region covers the center, widen it by
				// the size-zone on both sides
				if (idxs.contains(centerIdx))
					idxs = idxs.widen(-halfSizeZone, halfSizeZone);
				// Clipping to validRange keeps the widened span from indexing outside the map.
				idxs = idxs.intersect(validRange);
				
				// Set signal
				Iterator<Integer> iit = idxs.iterator();
				while (iit.hasNext()) {
					int i = iit.next();
					total++;
					if (!aMap[i]) updates++;
					aMap[i] = true;
				}
			}
		}
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'Effect' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			total * 100f / aMap.length, updates * 100f / aMap.length);
	}
	private final static void applyAverage(SpectralAxis aAxis, boolean[] aMap,
		boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aAxis);
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		// Establish baseline equation, y = mx + b
		double[] data = aAxis.getData();
		int last = data.length - 1;
		// The baseline is the straight line through the first and last data points.
		double m = slope(0, data[0], last, data[last]);
		double b = intercept(0, data[0], last, data[last]);
		
		// Subtract baseline from data
		double[] fit = new double[data.length];
		double fitAvg = 0d;
		double cnt = 0d;
		// The last index is never fitted and keeps fit 0. With data {0, 5, 1, 2} the residuals are
		// 0, 4.33, -0.33, 0; the mean over the non-negative ones is 2.17, so only index 1 is
		// marked.
		for (int x = 0; x < data.length - 1; x++)
		{
			fit[x] = data[x] - (m * x + b);
			if (fit[x] >= 0) { // HACK: don't include negatives in avg
				fitAvg += fit[x];
				cnt++;
			}
		}
		// If no residual is non-negative, cnt is 0, fitAvg becomes NaN and no comparison below
		// succeeds.
		fitAvg /= cnt;
		
		// Record new signal points
		int total = 0, updates = 0;
		for (int i = 0; i < aMap.length; i++)
		{
			if (fit[i] > fitAvg) {
				total++;
				if (!aMap[i]) updates++;
				aMap[i] = true;
			}
		}
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'Average' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			total * 100f / aMap.length, updates * 100f / aMap.length);
	}
	private final static void applyIsolation(boolean[] aMap, final boolean aIsQuiet)
	{
		Preconditions.checkNotNull(aMap);
		Preconditions.checkArgument(aMap.length > 0);
		
		final int cSamples = 50;
		final double pctThresh = 0.50d; // amount of 'signal' samples
			// used to mark data as signal
		
		boolean[] smooth = Arrays.copyOf(aMap, aMap.length);
		// The window is 1/50 of the map; with 1000 points szWndw is 20 and halfWndw 10, and points
		// closer than halfWndw to either end are never changed.
		int szWndw = aMap.length / cSamples;
		int halfWndw = szWndw / 2;
		
		// Initialize rolling window
		int bsSum = 0;
		for (int i = 0; i < halfWndw * 2; i++)
			bsSum += aMap[i] ? 1 : 0;
		
		// Iterate over points
		int total = 0, updates = 0;
		// Sums read aMap, not smooth, so newly marked points do not feed later windows. After
		// sliding, the sum covers i-halfWndw+1 through i+halfWndw.
		for (int i = halfWndw; i < aMap.length - halfWndw; i++)
		{
			// Slide the rolling window by one point
			bsSum -= aMap[i - halfWndw] ? 1 : 0;
			bsSum += aMap[i + halfWndw] ? 1 : 0;
			// With fewer than 50 points szWndw is 0, the ratio is NaN and nothing is marked.
			if ((double)bsSum / (double)szWndw > pctThresh)
				smooth[i] = true;
			// total counts original marks only inside the scanned interior.
			total += aMap[i] ? 1 : 0;
			updates += aMap[i] == false && smooth[i] ? 1 : 0;
		}
		
		// Store result to original array
		for (int i = 0; i < smooth.length; i++)
			aMap[i] = smooth[i];
		
		Log.logUnlessFormat(aIsQuiet, 
			"--> 'Isolation' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
			total * 100f / aMap.length, updates * 100f / aMap.length);
	}
	/**
	 * Returns the center index plus and minus 250 Hz worth of points, clamped to the axis's index
	 * range; both applyTallPeak and applyDeadRegion use it.
	 */
	private final static IntRange getActiveRange(SpectralAxis aAxis)
	{
		final double kShoulderWidth = 250.0;
		
		double[] data = aAxis.getData();
		IntRange validRange = aAxis.getIndexRange();
		
		// Clamp the shoulder around the center to valid indices
		int centerIdx = data.length / 2;
		int halfShoulderWidth = (int)aAxis.convertAxisDelta(HZ, PTS, kShoulderWidth);
		int start = validRange.clamp(centerIdx - halfShoulderWidth);
		int end = validRange.clamp(centerIdx + halfShoulderWidth);
		
		return new IntRange(start, end);
	}
	
	private final static double slope(double x1, double y1, double x2, double y2)
	{
		// applyAverage passes 0 and data.length-1, so single-point data throws here.
		if (x1 == x2) throw new IllegalArgumentException("can't get slope of vertical line");
		return (y2 - y1) / (x2 - x1);
	}
	private final static double intercept(double x1, double y1, double x2, double y2)
	{
		double m = slope(x1, y1, x2, y2);
		// Averages the intercepts implied by each endpoint; for (0,0) and (3,2), m is 2/3 and both
		// give 0.
		double b = y2 - (m * x2) + (y1 - (m * x1));
		return b / 2;
	}
	/**
	 * Orders windows by spread, lowest first, for Collections.sort in estimateNoiseLevel.
	 */
	private static class ScoredRange implements Comparable
	{
		private final IntRange range;
		private final double score;
		public ScoredRange(int start, int end, double score)
		{
			this.range = new IntRange(start, end);
			this.score = score;
		}
		public IntRange getRange() { return this.range; }
		@Override
		public int compareTo(Object o)
		{
			return compareValue((ScoredRange)o);
		}
		public int compareValue(ScoredRange other)
		{
			double diff = this.score - other.score;
			if (diff < 0) return -1;
			else if (diff > 0) return 1;
			else return 0;
		}
	}
	/**
	 * Pairs a magnitude with its original index, so that after Arrays.sort puts the smallest
	 * magnitudes first, applyHighPass can still locate each point in the map.
	 */
	private static class IndexedValue implements Comparable
	{
		private final int index;
		private final double value;
		public IndexedValue(int index, double value) {
			this.index = index;
			this.value = value;
		}
		public int getIndex() { return index; }
		@Override
		public int compareTo(Object o) {
			return compareValue((IndexedValue)o);
		}
		public int compareValue(IndexedValue other) {
			double diff = this.value - other.value;
			if (diff < 0) return -1;
			else if (diff > 0) return 1;
			else return 0;
		}
		
	}
}
