package bratenia.ccma.fitting;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.workload.AcwrValue;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.range.Range;

import java.util.List;

/**
 * Finds the peaks of a region without starting values: picks them by the second derivative of the
 * data, then fits them all together as Lorentzians.
 */
final class AutoPeakFitter
{
    /**
     * @param range the region in points
     * @param peaks must be null: the peaks are found, not given
     * @return the fitted peaks, those picked when the fit fails, or null when cancelled
     */
    List<AcwrValue> fit(final SpectralAxis spectrum, final double[] data, final Range range, final List<AcwrValue> peaks,
        final CancelToken cancelToken, final Gauge gauge)
    {
        final List<AcwrValue> picked = new PeakPicker().findPeaks(spectrum, data, range, peaks, cancelToken, gauge);
        if (picked.isEmpty() || cancelToken.isCancelled())
        {
            return cancelToken.isCancelled() ? null : picked;
        }
        double widest = 0.0;
        for (AcwrValue peak : picked)
        {
            widest = Math.max(widest, peak.width);
        }
        final LineshapeFitter fitter = new LineshapeFitter(false);
        fitter.setWidthFactor(5.0 * widest / spectrum.getHzWidth());
        @SuppressWarnings("unchecked")
        final List<AcwrValue> fitted = fitter.fit(spectrum, data, range, picked, cancelToken, gauge);
        if (fitted == null)
        {
            return cancelToken.isCancelled() ? null : picked;
        }
        return fitted.size() == picked.size() ? fitted : picked;
    }
}
