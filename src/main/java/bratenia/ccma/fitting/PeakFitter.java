package bratenia.ccma.fitting;

import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * Static helpers to fit peaks.
 * 
 */

public final class PeakFitter {

    /**
     * Fits the peaks in the given range. Only the peaks listed are considered
     * in the fit. Return the new peaks or null if the algorithm aborts.
     */
    public static final List fitPeaks(SpectralAxis spectrum,
            final double[] data, final Range rangePpm, final List peaks, final CancelToken cancelToken,
            final Gauge gauge) {
        if ((spectrum == null) || (rangePpm == null)) {
            throw new IllegalArgumentException();
        }
        Log.log("in Fitter.fit with rangePpm= " + rangePpm.toString());
        // Passes false as the fitter's ignore-limits setting.
        LineshapeFitter algo = new LineshapeFitter(false);

        // maximum fitting peak width, from the widest peak relative to the
        // spectrum's Hz width
        double maxPeakThreshold = 0;
        for (final Iterator aitr = peaks.iterator(); aitr.hasNext();) {
            final AcwrValue avw =  (AcwrValue) aitr.next();
            maxPeakThreshold = Math.max(maxPeakThreshold, avw.width);
        }
        // The width cap is five times the widest starting peak width, expressed as a multiple of
        // the spectrum's Hz width; for example, a widest width of 2 at a Hz width of 0.5 gives 20.
        // An empty list gives a factor of zero.
        final double maxWidthSw
                = (5.0 * maxPeakThreshold)
                    / spectrum.getHzWidth();
        Log.log("setting maxWidthSw to " + maxWidthSw);
        algo.setWidthFactor(maxWidthSw);

        // convert range of interest to pts
        final double startPts
                = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, rangePpm
                        .getMax().doubleValue());
        final double endPts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS,
                rangePpm.getMin().doubleValue());
        final Range rangePts = new Range(startPts, endPts);
        Log.log("Calling algo with rangePts= " + rangePts.toString());

        Log.log("residual length= " + data.length);
        List newPeaks = algo.fit(spectrum, data,
                rangePts, peaks, cancelToken, gauge);
        return newPeaks;
    }

    /**
     * Fits the given range without a starting peak list.
     */
    public static final List fitPeaksInRange(SpectralAxis spectrum,
            final double[] data, final Range rangePpm, final CancelToken cancelToken,
            final Gauge gauge) {
        if ((spectrum == null) || (rangePpm == null)) {
            throw new IllegalArgumentException();
        }
        AutoPeakFitter algo = new AutoPeakFitter();

        // convert range of interest to pts
        final double startPts
                = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, rangePpm
                        .getMax().doubleValue());
        final double endPts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS,
                rangePpm.getMin().doubleValue());
        final Range rangePts = new Range(startPts, endPts);

        List newPeaks = algo.fit(spectrum, data,
                rangePts, null, cancelToken, gauge);
        return newPeaks;
    }

    /**
     * Returns the sum of squared residuals of the given data and the given
     * peaks. Only the points from l to u inclusive are compared.
     */
    public static final double sumSquaredResiduals(final double[] data,
            final List peaks, final int l, final int u) {
        if ((data == null) || (peaks == null)) {
            throw new IllegalArgumentException();
        }
        // Keep track of all the values we calculate
        double[] calcvals = new double[data.length];
        double ssr = 0.0d;

        // Calculate the peaks, get the ssr
        for (final Iterator aitr = peaks.iterator(); aitr.hasNext();) {
            final AcwrValue avw = (AcwrValue) aitr.next();
            double height = avw.amplitude;
            double position = avw.center;
            double width = avw.width;
            double dHzSq = width * width;
            for (int i = l; i <= u; i++) {
                calcvals[i] = calcvals[i]
                        + DistributionFactory.lorentzianSquaredWidth(i, height, position, dHzSq);
            }
        }

        // Get the residual values in an array
        for (int i = l; i <= u; i++) {
            double residual = calcvals[i] - data[i];
            ssr = ssr + (residual * residual);
        }

        return ssr;
    }

}
