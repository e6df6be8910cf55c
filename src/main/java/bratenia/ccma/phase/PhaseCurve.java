package bratenia.ccma.phase;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.math.DataPoint;
import bratenia.utils.events.FxThreads;

/**
 * Container class for raw phaseable spectral data.
 */
final class PhaseCurve {

    /** Special container representing an empty curve. */
    public static final PhaseCurve EMPTY = new PhaseCurve();

    /** The actual spectral data real parts. */
    private final double[] realParts;

    /** The actual spectral data imaginary parts. */
    private final double[] imagParts;

    /** The accompanying phasing parameters for this curve. */
    private final Phasing phaseParams;


    /**
     * Creates a new, empty, zero-length, one-dimensional curve.
     */
    private PhaseCurve() {
        // Zero length keeps size() at 0 and every valueAt() call returning 0, so EMPTY needs no
        // phasing data.
        realParts = new double[0];
        // Both part arrays share one empty array; with no elements there is nothing to write
        // through either.
        imagParts = realParts;
        phaseParams = new Phasing();
    }

    /**
     * Constructs a new 1-D curve with the given spectral data points and phasing
     * parameters.
     * 
     * @param dataPoints The spectral points to be extracted into our special format.
     * @param phaseParams The phasing parameters that relate to the given points.
     */
    public PhaseCurve(DataPoint[] dataPoints, Phasing phaseParams) {
        // A null or zero-length point array is rejected; EMPTY is the only curve with no points.
        if (dataPoints == null || dataPoints.length == 0)
            throw new IllegalArgumentException();

        // A missing phasing falls back to default parameters, so valueAt() always has parameters
        // to apply.
        if (phaseParams == null)
            phaseParams = new Phasing();

        // Check the calling thread before processing the spectrum.
        FxThreads.assertFxThread(false);

        // Both arrays are sized to the point count, as splitComplex fills one real and one
        // imaginary value per point.
        realParts = new double[dataPoints.length];
        imagParts = new double[dataPoints.length];
        ComplexArrays.splitComplex(dataPoints, false, realParts, imagParts);

        this.phaseParams = phaseParams;
    }

    /**
     * Constructs a copy of the given curve and contains the given phase params (instead
     * of any that may already be present in curveToBeCopied).
     * 
     * @param curveToBeCopied The existing instance to be copied.
     * @param phaseParams The phase parameters to replace those in curveToBeCopied.
     */
    public PhaseCurve(PhaseCurve curveToBeCopied, Phasing phaseParams) {
        if (curveToBeCopied == null)
            throw new IllegalArgumentException();

        // The data arrays are shared, not copied; only the phasing differs, so rephasing costs no
        // allocation.
        this.realParts = curveToBeCopied.realParts;
        this.imagParts = curveToBeCopied.imagParts;
        // Unlike the point constructor, a null phasing is stored here as given.
        this.phaseParams = phaseParams;
    }

    /**
     * Compute the phased value of this data curve at the given index into the arrays.
     * 
     * @param n The 0-based index to return the phased data value for.
     * @return The phased data value at the given index.
     */
    public double valueAt(final int n) {
        // An index outside the data yields 0 rather than an exception, so callers may probe past
        // either end.
        boolean isOutOfBounds = (realParts == null || n < 0 || n >= realParts.length);
        if (isOutOfBounds)
            return 0;

        // Compute the "phased" data value at the given index.
        return ComplexArrays.phasedValue(phaseParams,
                realParts, imagParts, n);
    }

    /**
     * @return The actual number of points in this curve.
     */
    public int size() {
        return realParts.length;
    }
}
