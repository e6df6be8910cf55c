package bratenia.ccma.baseline;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.RatioFormulas;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.math.ArrayStats;

import java.util.Collections;
import java.util.List;

import static bratenia.ccma.core.units.PH.VALUE;
import static bratenia.ccma.core.units.Unit.HZ;
import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.abs;
import static java.lang.Math.floor;
import static java.lang.Math.log10;
import static java.lang.Math.pow;

/**
 * Functions to help automate the process of baseline correction.
 */
public final class BaselineEstimator {

    /** Upper range of accepted calibration values for automatic baseline methods */
    private static final Range upperRange = new Range(Double.POSITIVE_INFINITY, 9.95);

    /** Lower range of accepted calibration values for automatic baseline methods */
    private static final Range lowerRange = new Range(0.05, Double.NEGATIVE_INFINITY);

    /**
     * Automation assumes that the value of a given calibration lies in one of the
     * accepted ranges.
     *
     * @param calibration the calibration to sanity check.
     * @return true if the calibration has no goofy values that could result in bad programmatic refinement
     */
    public static final boolean isAcceptable(Calibration calibration) {
        // The calibration must fall outside the 0.05 to 9.95 middle band, either above 9.95 or
        // below 0.05, and must not be excluded.
        checkNotNull(calibration);
        // check range of measured values
        final boolean p0 = upperRange.contains(calibration.valueFor(VALUE));
        final boolean p1 = lowerRange.contains(calibration.valueFor(VALUE));
        // skip excluded calibrations
        return (p0 || p1) && !calibration.isExcluded();
    }

    /**
     * Find the reference peak and return its parameters clamped to the default ranges.
     *
     * @param axis the spectrum in raw form
     * @param expectedCenter the expected center location in points
     * @return parameters separated into a three element double array, or null if no
     * peak was found or the calibration is not acceptable
     */
    public static final double[] computeBaseline(SpectralAxis axis, double expectedCenter) {
        // This returns null when the calibration is rejected or when no peak is found.
        double[] p = null;
        // bail if the calibration value is generally off
        if (isAcceptable(axis.getSampleInfo().getCalibration())) {
            p = findBaseline(axis,expectedCenter);
            // clamp the parameters to the accepted ranges
            if (p != null) {
                p[0] = AppDefaults.areaRange.clamp(p[0]);
                // The center is clamped in points, using the accepted center range converted from
                // ppm.
                p[1] = axis.convertRange(PPM,PTS,AppDefaults.centerRange).clamp(p[1]);
                final double low = axis.convertAxisDelta(HZ,PTS,AppDefaults.widthRange.lowerBound().doubleValue());
                final double high = axis.convertAxisDelta(HZ,PTS,AppDefaults.widthRange.upperBound().doubleValue());
                // The width limits are given in Hz and converted to points before clamping.
                p[2] = new Range(low,high).clamp(p[2]);
            }
        }
        return p;
    }

    /**
     * Find the most suitable prominent peak near the expected reference position.
     *
     * @param axis immutable state (mostly data) for this algorithm
     * @param expectedCenter the expected center location in points, if known
     * @return the best single line or null if none exists
     */
    private static final double[] findBaseline(SpectralAxis axis, double expectedCenter) {
        checkNotNull(axis);
        checkNotNull(axis.getData());

        /** Assumed pH of the reference compound. */
        final double assumedPh = 4.78;
        /** Max shift from the assumed reference value */
        final double maxDeltaRefPh = 0.32;
        /** Multiple of the noise level used as the peak threshold */
        final double searchPpmRegion = 40;

        // the calibration value decides which range is searched
        final double pHval = axis.getSampleInfo().getCalibration().valueFor(VALUE);
        final boolean above = upperRange.contains(pHval);
        // The caller must have passed isAcceptable, so the value lies in one of the two ranges.
        assert above || lowerRange.contains(pHval);
        final double magnetFreq = axis.getMagnetFreq();
        final double sw = axis.getSpectralWidth();
        final double[] data = axis.getData();
        final int N = data == null ? 0 : data.length;
        // limit search to tmsp region if center is not given
        final double expected = (Double.isNaN(expectedCenter) || Double.isInfinite(expectedCenter)) ?
                RatioFormulas.scaleValue(assumedPh, (N/2), N, sw, magnetFreq) :
                expectedCenter;
        // ppm range around reference compound that bounds the search
        final Range zone = above ?
                upperRange.offset(-maxDeltaRefPh,0) :
                lowerRange.offset(0,maxDeltaRefPh);
        // points computed for 1Hz
        final double ptsPerHz = (N/sw) * magnetFreq;
        // boundaries in points for our search
        final int il = (int)Math.max(2,expected-zone.upperBound().doubleValue()*ptsPerHz);
        final int ih = (int)Math.min(N-1,expected-zone.lowerBound().doubleValue()*ptsPerHz);
        final IntRange bounds = Bounds2.intersect(new IntRange(il,ih),new IntRange(0,N-1)).normalized();
        final Range y = ArrayStats.rangeOf(data,bounds.lower(),bounds.upper());
        // This is the maximum in the search window. One fifth of it competes with 40× the
        // estimated noise as the peak threshold.
        final double noise = y.upperBound();

        // find prominent peaks in the region
        final List<double[]> peaks = SpectrumMath.findProminentPeaksInRange(
                data,
                sw,
                magnetFreq,
                expected,
                zone,
                20,
                Math.max(SpectrumMath.estimateNoise(axis)*searchPpmRegion, noise*0.2),
                true,
                true
        );
        // sort ascending so left-most peak is first
        Collections.sort(peaks, (a,b) -> (int)a[1]-(int)b[1]);

        // choose the first peak for the upper range, otherwise the last
        double[] p = null;
        if (!peaks.isEmpty()) {
            // The upper range takes the left-most peak and the lower range takes the right-most.
            if (above) {
                p = peaks.get(0);
            } else {
                p = peaks.get(peaks.size()-1);
            }
        }
        return p;
    }

    /**
     * Computes reasonable starting point in the regression.
     * @param axis immutable state (mostly data) for this algorithm
     * @param allowFinetune return finetune values instead of their general initial settings
     * @return three element double array with parameters for the reference peak
     * @throws NullPointerException if data array is not available
     */
    public static final double[] initialParameters(SpectralAxis axis, boolean allowFinetune) {
        checkNotNull(axis);
        checkNotNull(axis.getData());
        final double magnetFreq = axis.getMagnetFreq();
        final Concentration concentration = axis.getSampleInfo().getConcentration();
        /** Assumed pH of the reference compound */
        final double assumedPh = 4.78;
        final Calibration calibration = axis.getSampleInfo().getCalibration();
        final PH ph = PH.VALUE;
        final double estimatedCenter =
            (axis.getSize()/2.0) + (assumedPh-calibration.valueFor(ph))*axis.ppmPerPoint();
        final double estimatedWidth = 1.0 * axis.hzPerPoint() * calibration.widthFor(ph,magnetFreq);
        final double scale = estimateScale(axis);
        double area;
        if (allowFinetune) {
            assert scale > 0;
            // The area is scaled by 100 to the power of half the decade of the height estimate.
            // For example, a scale of 3e5 gives floor(5.48/2) = 2, a factor of 1e4.
            area = calibration.scaleFor(ph,magnetFreq,concentration) * pow(100,(int)floor(log10(scale) / 2));
        } else {
            area = 0.1 * scale;
        }
        return new double[] { area, estimatedCenter, estimatedWidth };
    }

    /**
     * Parameters of a generic reference peak for a spectrum in which none was found: the general
     * starting point, or for an imaginary CSI the one scaled from its concentration.
     * @param axis immutable state (mostly data) for this algorithm
     * @param imaginary whether the CSI is imaginary
     * @return three element double array: area, center and width of the reference peak
     */
    public static final double[] approximateBaseline(SpectralAxis axis, boolean imaginary) {
        return initialParameters(axis, imaginary);
    }

    /**
     * Approximates user interaction when scaling taking peak height into account.
     * @param state immutable state (mostly data) for this algorithm
     * @return the best approximation of peak height we have
     * @throws NullPointerException if data array is not available
     */
    private static double estimateScale(SpectralAxis state) {
        checkNotNull(state);
        checkNotNull(state.getData());
        // A clone is used so that zeroing the centre does not change the axis data.
        final double[] y = state.getData().clone();
        // erase most of the central region where a typical peak dominates
        final double pw = 100 * state.hzPerPoint();
        final int center = y.length/2;
        final IntRange bounds = state.getIndexRange();
        // The erased band is clamped to the valid index range.
        final int startpt = bounds.clamp(center-(int)pw);
        final int endpt = bounds.clamp(center+(int)pw);
        for (int i=startpt; i<endpt; i++) {
            y[i] = 0;
        }
        final Range z = ArrayStats.fullRange(y);
        double scale = (z.upperBound() > 0) ?
                z.upperBound() : (z.lowerBound() < 0) ? abs(z.lowerBound()) : 1;
        return scale;
    }

}
