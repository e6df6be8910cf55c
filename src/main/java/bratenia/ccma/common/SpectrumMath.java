package bratenia.ccma.common;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.math.ArrayStats;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Common spectrum math operations.
 */
public final class SpectrumMath {

    /**
     * Estimate value range (y-axis range) over a set of points.  If both left
     * and right are -1, the entire array contents are evaluated.
     */
    public static final Range getRange(double values[], int left, int right) {
        return valueRange(values, left, right);
    }

    public static final Range valueRange(double values[], int left, int right) {
        Preconditions.checkArgument(values != null);
        Preconditions.checkArgument(values.length != 0);
        // Accepts left == right == -1 as the whole-array sentinel; any other negative left or a
        // right past the end is not checked and fails on indexing.
        Preconditions.checkArgument(right >= left);

        if (left == -1 && right == -1) {
            left = 0;
            right = values.length - 1;
        }

        double min = values[left];
        double max = values[left];

        for (int i = left + 1; i <= right; i++) {
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        return new Range(min, max);
    }

    /**
     * Integrate area under a continuous curve between the points left and
     * right.  Indexing is 0-order between 0 and values.length (not between 0
     * and values.length - 1) and interpolation is first order (linear).
     *
     * An integration range of zero returns 0.0.
     */
    public static final double integrate(double values[], Range range) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (range == null) {
            range = Range.DEFAULT;
        }

        if (range.getLength() == 0.0) {
            return 0.0;
        }

        // The data span is [0, length], one unit wider than the last index, so the final sample
        // covers a full strip to its right.
        Range dataRange = new Range(0.0, values.length);

        double left = dataRange.clamp(range.getMin());
        double right = dataRange.clamp(range.getMax());

        // Example: range 1.3 to 4.6 gives iLeft 2 and iRight 4, whole strips 2-3 and 3-4, plus
        // partial strips 1.3-2 and 4-4.6.
        int iLeft = (int)Math.ceil(left);
        int iRight = (int)Math.floor(right);
        // True when both ends fall inside one strip with no integer between them, e.g. 2.2 to 2.7
        // gives iLeft 3 and iRight 2.
        boolean oneCell = iLeft > iRight;

        double total = 0.0;

        int maxIndex = values.length - 1;

        for (int i = iLeft; i < iRight; i++) {
            double nextValue = (i < maxIndex)
                    ? values[i + 1]
                    : values[i];
            total += triangleArea(i, values[i], i + 1, nextValue);
        }

        // Partial strip between left index and nearest non-zero differential
        double leftPadWidth = iLeft - left;
        if (leftPadWidth != 0.0 && !oneCell) {

            assert(iLeft > 0);

            // Calculate line equation value = slope * index
            // between left index and nearest non-zero
            // differential
            boolean atBoundary = iLeft > (values.length - 1);
            // Past the last sample the slope is taken as zero, keeping the curve flat beyond the
            // data.
            double slope = atBoundary ? 0.0 : values[iLeft]
                    - values[iLeft - 1];
            double intercept = values[iLeft - 1]
                    - slope * (iLeft - 1);

            double val1 = slope * (iLeft - leftPadWidth) + intercept;

            total += triangleArea(
                    iLeft - leftPadWidth, val1,
                    iLeft, atBoundary ? values[iLeft - 1] : values[iLeft]);
        }

        // Partial strip from right index to nearest non-zero
        double rightPadWidth = right - iRight;
        if (rightPadWidth != 0.0 && !oneCell) {

            assert(iRight < values.length);

            // Calculate line equation value = slope * index
            // between right index and nearest non-zero
            // differential
            boolean atBoundary = iRight == (values.length - 1);

            double slope = atBoundary ? 0.0 : values[iRight + 1]
                    - values[iRight];
            double intercept = values[iRight] - slope * iRight;

            total += triangleArea(
                    iRight, values[iRight],
                    iRight + rightPadWidth, intercept + slope
                    * (iRight + rightPadWidth));
        }

        // When left and right are within one data point of each other
        if (oneCell) {
            assert(total == 0.0);
            assert(iLeft - iRight == 1);
            assert(iRight < values.length);
            assert(iLeft <= values.length);

            // When the strip starts at the last sample there is no next value, so the segment is
            // flat.
            boolean atBoundary = iLeft == values.length;
            double slope = atBoundary ? 0.0
                    : values[iLeft] - values[iRight];
            double intercept = values[iRight] - slope * iRight;

            total += triangleArea(
                    left, slope * left + intercept,
                    right, slope * right + intercept);
        }

        return total;
    }

    /**
     * Calculate the area between the x-axis and the straight line from
     * (p1x, p1y) to (p2x, p2y).  Where the line crosses the x-axis it is
     * split at the intercept and the areas of both parts are added.
     *
     * @param p1x x coordinate of first point
     * @param p1y y coordinate of first point
     * @param p2x x coordinate of second point
     * @param p2y y coordinate of second point
     * @return area bounded by the line from p1 to p2, the x-axis and
     * perpendiculars at p1x, p2x
     */
    protected static final double triangleArea(double p1x, double p1y, double p2x, double p2y) {
        // Zero-width intervals contribute nothing, which also avoids dividing by zero when
        // computing the slope below.
        if (p1x == p2x) {
            return 0.0;
        }
        else if (p1y > 0.0 && p2y < 0 || p1y < 0 && p2y > 0) {

            // Split area at x-intercept
            double slope = (p1y - p2y) / (p1x - p2x);

            double xInt = p1x - (p1y / slope);

            return triangleArea(p1x, p1y, xInt, 0)
                    + triangleArea(xInt, 0.0, p2x, p2y);

        }
        else {
            double c = Math.abs(p1x - p2x);
            // Trapezoid area: width times the lower height plus half the height difference; e.g.
            // (0,1) to (2,3) gives 2 * (1 + 1) = 4.
            return c * (Math.min(p1y, p2y) + 0.5 * (Math.abs(p1y - p2y)));
        }
    }

    /**
     * Receive an array.  Perform pair-wise difference on data points, overwriting
     * input data array with calculated difference array.
     */
    public static final void differenceInPlace(double[] data) {
        if (data == null || data.length <= 1) {
            return;
        }
        
        // The last element is left unchanged, so only the first length - 1 entries hold
        // differences; e.g. [1,4,9] becomes [3,5,9].
        for (int i = 0; i < data.length - 1; i++) {
            data[i] = data[i + 1] - data[i];
        }
    }

    /* calculate approximate noise level for signal data as the minimum standard deviation over chunks */
    public static double noiseLevel(SpectralAxis axis) {
        double noiseLevel = SpectrumMath.minimumStdDev(axis.getValues());
        return noiseLevel;
    }
    
    /* 
    == Minimum STD Noise Calculations ==
       Splits the data into consecutive chunks of 512 points and returns the
       smallest standard deviation found among the chunks.
    */
    public static double minimumStdDev(double[] rawData) {
       // Starting value for the minimum; it is returned unchanged when the data has fewer than two
       // points.
       Double minStdDev = 10E+31;
       //we use as data chunks sets of 512 points
       int size = rawData.length;
       int PERIOD = 512;

       for (int j = 0; j < size - 1; j += PERIOD) {
          // The final point of the array is never included; e.g. 1030 points gives chunks 0-511,
          // 512-1023 and 1024-1028.
          int subSize = Math.min(j + PERIOD, size - 1);
          double[] subData = new double[subSize - j];
          for (int i = j, k = 0; i < subSize; i++, k++) {
             subData[k] = rawData[i];
          }
          double stdDev = ArrayStats.standardDeviation(subData);
          if (stdDev < minStdDev) {
             minStdDev = stdDev;
          }
       }

       return minStdDev;
    }
    /*---------------------------------------------------------------------------------------
    == Alternative Noise Estimation ==
       Based upon finding the initial empty data by looking at its differences.
    */

    /**
    * Estimates noise from the accumulated rises and falls between local
    * extrema near the end of the spectrum.
    *
    * @param axis spectral axis holding the data
    * @return estimate of noise.
    */
    public static final double estimateNoise(SpectralAxis axis) {
        double values[] = axis.getValues();
        double ppmPerPoint = axis.ppmPerPoint();
        if (values == null || values.length <= 0 || ppmPerPoint <= 0.0) {
            throw new IllegalArgumentException();
        }

        // The 0.20f float literal widens to about 0.2000000003, not exactly 0.2.
        double noiseFraction = 0.20f;
        double DERIVATIVE_LOWER_LIMIT = 1e-12;
        double noiseSTD = DERIVATIVE_LOWER_LIMIT;
        if (values != null && values.length >= 10 && !(ppmPerPoint <= 0.0)) {
            int size = values.length;

            // Estimate the noise level by taking the end of the spectrum; axis.ppmPerPoint() gives
            // points per ppm, so this is the number of points in the last 0.2 ppm.
            int PPM_TO_ESTIMATE = (int) (ppmPerPoint * noiseFraction);
            int stop = Math.min(PPM_TO_ESTIMATE, size);
            int noiseStart = size - stop;
            assert(noiseStart > 1 && noiseStart < size); // Make sure enough
            // points!

            // Assign temp variables for loop
            double newPoint = values[noiseStart + 1] - values[noiseStart];
            // The run direction starts from the first difference in the window; equal neighbours
            // count as rising.
            boolean diffSign = newPoint >= 0.0;
            double currLocalExtremum = 0.0;

            ArrayList<Double> localExtrema = new ArrayList<Double>(stop);
            for (int index = noiseStart; index < size - 1; index++) {
                double diffData = values[index + 1] - values[index];

                if (diffSign == true) {
                    if (diffData > 0) {
                        currLocalExtremum += diffData;
                    } else {
                        // Record the completed rise
                        localExtrema.add(currLocalExtremum);
                        // The difference that ends a run starts the next run, so no step is lost
                        // between runs.
                        currLocalExtremum = diffData;
                        diffSign = false;
                    }
                } else
                {
                    if (diffData < 0) {
                        currLocalExtremum += diffData;
                    } else {
                        // Record the completed fall with its sign flipped
                        localExtrema.add((-1) * currLocalExtremum);
                        currLocalExtremum = diffData;
                        diffSign = true;
                    }
                }
            }

            // The run still open when the loop ends is never recorded.
            localExtrema.trimToSize();
            // Right now, we're just taking the std of the local extrema.
            if (localExtrema.size() > 0) {
                double[] tmp = new double[localExtrema.size()];
                for (int index = 0; index < tmp.length; index++) {
                    tmp[index] = localExtrema.get(index);
                }

                noiseSTD = ArrayStats.standardDeviation(tmp);
            } else {
                Log.log("Warning: data appears noiseless.  Set noiseSTD to " + DERIVATIVE_LOWER_LIMIT);
            }
        }

        // The result is never below 1e-12, even when the standard deviation is zero or no runs
        // were recorded.
        if (noiseSTD < DERIVATIVE_LOWER_LIMIT) {
            noiseSTD = DERIVATIVE_LOWER_LIMIT;
        }

        return noiseSTD;
    }
    //--- select peaks within tolerance ------------------------------------------
    /**
    * Checks whether the magnet frequency of the spectrum is within 8 of the
    * given frequency.
    *
    * @param spectrum spectrum to check
    * @param magnetFreq frequency to compare with
    * @return false for an infinite or NaN frequency
    */
    public static final boolean isWithinTolerance(Spectrum spectrum, double magnetFreq) {
        Preconditions.checkNotNull(spectrum);

        if (Double.isInfinite(magnetFreq) ||
                Double.isNaN(magnetFreq)) {
                return false;
        } 

        // Tolerance is 8.0 in the units of getMagnetFreq, inclusive at the boundary.
        return Math.abs(spectrum.getMagnetFreq() - magnetFreq) <= 8.0;
    }
    
    /** Whether two magnet frequencies are within the same tolerance of each other. */
    public static final boolean isWithinTolerance(double frequency, double magnetFreq) {
        if (Double.isInfinite(frequency) || Double.isNaN(frequency) || Double.isInfinite(magnetFreq) || Double.isNaN(magnetFreq)) {
            return false;
        }
        return Math.abs(frequency - magnetFreq) <= 8.0;
    }

    //--- find peaks in spectrum --------------------------------------------------
    public static final List findProminentPeaks(SpectralAxis axis, Range rangePPM,
                                                int maxPeaks, double heightThreshold,
                                                boolean fast, boolean silent) {
        // Spectrum preparation
        double values[] = axis.getValues();
        double magnetFreq = axis.getMagnetFreq();
        
        // Index of 0 ppm, used to turn the ppm range into point indexes.
        double centerIndex = axis.convertAxisUnit(
                Unit.PPM, Unit.PTS, 0.0);

        List chemTypePeaks;
        chemTypePeaks = findProminentPeaksInRange(
                        values,
                        axis.getSweepWidth(),
                        magnetFreq,
                        centerIndex,
                        rangePPM,
                        maxPeaks,
                        heightThreshold,
                        fast,
                        silent
        );

        return chemTypePeaks;
    }
    
    /**
     *
     * @param values
     * @param sweepWidth
     * @param magnetFreq
     * @param centerIndex - index of 0 ppm
     * @param rangePPM
     * @param maxPeaks
     * @param heightThreshold
     * @param fast
     * @param silent
     * @return A list of prominent peaks.  Each peak is an
     *
     * array of 3 doubles in this order: height, position, halfwidth
     * <p/>
     * NOTE: positions are in indexes, NOT in ppm.
     */
    public static final List findProminentPeaksInRange(
            double[] values,
            double sweepWidth,
            double magnetFreq,
            double centerIndex,
            Range rangePPM,
            int maxPeaks,
            double heightThreshold,
            boolean fast,
            boolean silent) {
        // Preconditions
        List peaksForThisType = Lists.newLinkedList();
        boolean rangeOK = true;
        int bufferSize = values.length;

        // Bad parameters are logged and yield an empty list rather than an exception.
        if (bufferSize < 1000 ||
            sweepWidth <= 0.0 ||
            magnetFreq <= 0.0 ||
            centerIndex < 0.0 ||
            centerIndex >= bufferSize ||
            rangePPM == null ||
            maxPeaks <= 0) {
            Log.log("findProminentPeaksInRange: bad parameters received");
            rangeOK = false;
        }

        Range rangePoints = null;
        if (rangeOK == true) {
            // Higher ppm maps to lower index, which is why the range max gives the low index and
            // the min gives the high index; e.g. 65536 points at 600 MHz over a 12000 Hz sweep
            // gives 3276.8 points per ppm.
            double pointsPerPPM = (double) (bufferSize * magnetFreq) / (double) sweepWidth;
            double lowIndexD = centerIndex - rangePPM.getMax() * pointsPerPPM;
            double highIndexD = centerIndex - rangePPM.getMin() * pointsPerPPM;
            double low = Math.max(0.0, lowIndexD);
            double high = Math.min(values.length - 1, highIndexD);
            rangePoints = new Range(low, high);

            if (silent == false) {
                Log.log("Finding prominent peaks between " + (int) low + " and " + (int) high);
            }
        }

        if (rangeOK == true) {
            double[] prominentPeaks = findHighestPeaks(values, rangePoints, maxPeaks, heightThreshold);
            for (double peakPosition : prominentPeaks) {

                // Refine each peak we find
                double[] peakData = refinePeak((int)Math.round(peakPosition), values, fast);
                if (peakData != null) {
                    assert(peakData.length == 3);

                    // Add to list of prominent peaks
                    peaksForThisType.add(peakData);
                }
            }
        }

        return peaksForThisType;
    }
    
    //--- interpolate ------------------------------------------------------------
    public static final double[] resample(
            double[] values,
            int targetLength) {

        // Only up-sampling is supported; an equal length returns the same array instance, not a
        // copy.
        if (values == null || targetLength <= 0 || targetLength < values.length) {
            throw new IllegalArgumentException();
        }

        if (values.length == targetLength) {
            return values;
        }

        double[] interpolation = new double[targetLength];

        // Endpoints line up: target 0 maps to source 0 and the last target to the last source;
        // e.g. 5 to 9 points gives a step of 0.5.
        double sourceStep = (double) (values.length - 1) / (targetLength - 1);

        // Navigate across target
        for (int target = 0; target < targetLength; target++) {

            // Compute fractional index into source
            double source = target * sourceStep;

            // Compute nearest samples
            int s0 = (int)Math.floor(source);
            int s1 = (int)Math.min(values.length - 1, Math.ceil(source));

            // Interpolate samples
            if (s0 == s1) {
                // Take sample as-is
                interpolation[target] = values[s0];
            }
            else {
                // Scale interval between samples
                double m = (values[s1] - values[s0]) / (s1 - s0);
                interpolation[target] = m * (source - s0) + values[s0];
            }
        }

        return interpolation;
    }

    //--- compute halfwidth ------------------------------------------------------
    private static final double halfWidth(double values[],
            double peakCenter,
            double maxPeakHeight,
            boolean fast) {
        // Pre-condition check
        if (values == null) {
            throw new IllegalArgumentException();
        }

        double noBoundHalfWidth = -1.0;
        int maxArrayLen = values.length;
        double NOISE_LEVEL_FACTOR = 5.0;

        // Quantize the max peak center
        int maxPeakCenter = (int) Math.round(peakCenter);
        // Moves the center by at most one step toward the higher neighbour on each side.
        if (maxPeakCenter > 0) {
            if (values[maxPeakCenter - 1] > values[maxPeakCenter]) {
                maxPeakCenter--;
            }
        }
        if (maxPeakCenter < (maxArrayLen - 1)) {
            if (values[maxPeakCenter + 1] > values[maxPeakCenter]) {
                maxPeakCenter++;
            }
        }
        
        if (maxPeakCenter < 0 || maxPeakCenter >= maxArrayLen) {
            Log.log("can't find halfwidth: bad peakCenter");
            return noBoundHalfWidth;
        }
        
        double halfHeight = maxPeakHeight;
        if (halfHeight <= 0) {
            return noBoundHalfWidth;
        }

        // Get two half-points
        int leftIndex = maxPeakCenter;
        int rightIndex = maxPeakCenter;
        double halfColumnHeight = halfHeight / 2.0;
        assert(halfColumnHeight > 0.0);

        int leftSmallIndex = 0;
        // Walks left while values stay above half height; each point where the next value rises
        // again is recorded as a dip distance.
        while (values[leftIndex] > halfColumnHeight) {
            if (leftIndex <= 1) {
                // If we got to the left edge, backtrack - we haven't found a halfpoint
                leftIndex = maxPeakCenter;
                break;
            } else {
                if (leftIndex > 0) {
                    if (values[leftIndex - 1] > values[leftIndex]) {
                        leftSmallIndex = Math.abs(maxPeakCenter - leftIndex);
                    }
                }
            }
            leftIndex--;
        }

        // If a rising neighbour was found and the halfpoint lies closer than five times its
        // distance, the halfpoint is discarded.
        if (Math.abs(leftIndex - maxPeakCenter) <
            (leftSmallIndex * NOISE_LEVEL_FACTOR)) {
            // Backtrack
            leftIndex = maxPeakCenter;
        }

        int rightSmallIndex = 0;

        while (values[rightIndex] > halfColumnHeight) {
            if (rightIndex >= maxArrayLen - 1) {
                // If we got to the right edge, backtrack - we haven't found a halfpoint
                rightIndex = maxPeakCenter;
                break;
            } else {
                if (rightIndex < maxArrayLen - 1) {
                    if (values[rightIndex + 1] > values[rightIndex]) {
                        rightSmallIndex = Math.abs(maxPeakCenter - rightIndex);
                    }
                }
            }
            rightIndex++;
        }

        if (Math.abs(rightIndex - maxPeakCenter) <
            (rightSmallIndex * NOISE_LEVEL_FACTOR)) {
            // Backtrack
            rightIndex = maxPeakCenter;
        }

        // 'width' is the half-point full-range.
        // First, calculate using the left halfpoint
        double width, width1, width2;
        width1 = -1;
        width2 = -1;

        if (leftIndex != maxPeakCenter) {
            width1 = LineShape.estimateWidth(
                    halfHeight,
                    peakCenter,
                    leftIndex,
                    values[leftIndex]);
        }

        // Then, calculate using the right halfpoint
        if (rightIndex != maxPeakCenter) {
            width2 = LineShape.estimateWidth(
                    halfHeight,
                    peakCenter,
                    rightIndex,
                    values[rightIndex]);
        }

        // Discard widths that are NaN or infinite
        if (Double.isNaN(width1) || Double.isInfinite(width1)) {
            width1 = -1;
        }
        if (Double.isNaN(width2) || Double.isInfinite(width2)) {
            width2 = -1;
        }

        // Decision logic...
        if (!(width1 > 0 && width2 > 0)) {
            // In this case, we don't have two good half-point widths to average
            if (fast) {
                return noBoundHalfWidth;
            } // Fast mode requires both widths
            else {
                if (width1 > 0) {
                    return width1;
                } else if (width2 > 0) {
                    return width2;
                } else {
                    return noBoundHalfWidth;
                }
            }
        }

        // If we've made it this far, we have two valid numbers so we should
        // average them.
        width = (width1 + width2) / 2.0;
        return width;
    }

    /**
     *
     * @param values
     * @param range - index range to search
     * @param maxPeaks - the max number of peaks to return.
     * @param minHeight - the minimum peak height
     * @return An array of doubles, each one representing the position in the
     * buffer of one of the top N local maxima that are at least minHeight
     * high, highest first. N is maxPeaks.
     */
    private static final double[] findHighestPeaks(
            double[] values,
            Range range,
            int maxPeaks,
            double minHeight) {
        // Return value
        double[] highestPeakIndexes = new double[0];
        int leftBound = (int)Math.round(range.getMin());
        int rightBound = (int)Math.round(range.getMax());
        TreeMap peaks = Maps.newTreeMap();

        // Preconditions
        if (values == null ||
                leftBound < 0 ||
                rightBound >= values.length ||
                rightBound - leftBound < 2 ||
                maxPeaks <= 0 ||
                minHeight < 0) {

            Log.log("findHighestPeaksInRange failed: illogical parameters");
            return highestPeakIndexes;
        }

        assert(rightBound - leftBound >= 2) : "assertion 1";

        for (int i = leftBound + 1; i <= rightBound - 1; i++) {
            if (values[i] >= minHeight &&
                values[i] >= values[i - 1] &&
                values[i] >= values[i + 1]) {

                // Keyed by height, so peaks of equal height overwrite each other and only the
                // later index is kept.
                peaks.put(values[i], (new Double(i)));

                if (peaks.size() > maxPeaks) {
                    // Keeps the heap bounded by evicting the lowest height once more than maxPeaks
                    // are held.
                    peaks.remove(peaks.firstKey());
                }
            }
        }

        // Ensure work is done correctly
        int isize = peaks.size();
        assert(isize <= maxPeaks) : "assertion 2";
        
        // Now we have a TreeMap of peaks we care about; convert to a list of their
        // positions to be concise and convenient for the caller
        Object oTemp[] = peaks.values().toArray();
        Double dTemp[] = new Double[oTemp.length];
        System.arraycopy(oTemp, 0, dTemp, 0, oTemp.length);
        oTemp = null;

        // Fill the double[] in reverse order so that the peaks are in
        // descending order of peak height
        highestPeakIndexes = new double[dTemp.length];

        for (int i = 0; i < highestPeakIndexes.length; i++) {
            // The TreeMap iterates in ascending height, so reversing gives highest first.
            highestPeakIndexes[i] = dTemp[highestPeakIndexes.length - 1 - i];
        }

        return highestPeakIndexes;
    }

    private static final double[] refinePeak(
            int posForPeak,
            double[] values,
            boolean fast) {

        // Return value; if unchanged, something went wrong
        double[] peakDataResult = null;

        // Pair the peak position with its higher neighbour, lower index first
        int p1 = posForPeak;
        double leftHeight = 0, rightHeight = 0;
        if (p1 - 1 >= 0 && p1 - 1 < values.length) {
            leftHeight = values[p1 - 1];
        }
        if (p1 + 1 >= 0 && p1 + 1 < values.length) {
            rightHeight = values[p1 + 1];
        }
        // Outside the array a neighbour counts as height 0; on a tie the right neighbour is
        // chosen.
        int p2 = leftHeight > rightHeight ? p1 - 1 : p1 + 1;

        if (p2 < p1) {
            p2 = p1;
            p1 = p2 - 1;
        }

        // Refinement needs p1 above 2 and p2 before the last index; when this fails the half width
        // is still computed but null is returned.
        boolean go = p1 > 2 && p2 < (values.length - 1);

        // Do peak refinement work...
        double halfWidth = halfWidth(values, p1, values[p1], fast);
        if (go && halfWidth != -1) {

            // Construct return value...
            peakDataResult = new double[3];

            // Refine height
            double factor = (values[p2] - values[p1]) / ((values[p1] - values[p1 - 1]));
            if (factor > 1.0) {
                factor = 1.0;
            }
            if (factor < -1.0) {
                factor = -1.0;
            }
            peakDataResult[0] = (values[p1] > values[p2]) ? values[p1] : values[p2];

            // Refine center
            peakDataResult[1] = p1 + 0.5 * (factor + 1.0);
            assert(peakDataResult[1] <= p2 && peakDataResult[1] >= p1) :
                    "tweaked center too far";

            // Refine half width.
            double halfWidthNew = halfWidth(values, peakDataResult[1], peakDataResult[0], fast);
            if (halfWidthNew == -1) {
                return null;
            } else {
                peakDataResult[2] = halfWidthNew;
            }
        }

        return peakDataResult;
    }
}
