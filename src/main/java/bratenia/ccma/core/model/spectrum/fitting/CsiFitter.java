package bratenia.ccma.core.model.spectrum.fitting;

import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.convert.SpectralAxis;

/**
 * Fits the CSI peak of a spectrum: the reference peak found in the data, or where none is found
 * a generic one.
 */
public final class CsiFitter {

    private CsiFitter() {
    }

    /**
     * @param axis the spectrum, with the calibration the peak is looked for under
     * @param imaginary whether the CSI is imaginary
     * @return height, center (points) and width (points) of the CSI peak
     */
    public static double[] fit(SpectralAxis axis, boolean imaginary) {
        final double[] found = BaselineEstimator.computeBaseline(axis, Double.NaN);
        return found != null ? found : BaselineEstimator.approximateBaseline(axis, imaginary);
    }
}
