package bratenia.ccma.application;

import bratenia.utils.ranges.DoubleRange;

/**
 * Bounds that edits of peak positions and of the CSI peak are clamped to.
 */
public final class Limits {

    /** Chemical shifts a peak or CSI center may take, in ppm. */
    public static final DoubleRange PPM_RANGE = new DoubleRange(-5.0, 15.0);

    /** Line widths of the CSI peak, in Hz. */
    public static final DoubleRange HZ_RANGE = new DoubleRange(0.01, 1000.0);

    /** Heights of the CSI peak: above zero and finite in single precision. */
    public static final DoubleRange HEIGHT_RANGE = new DoubleRange(Float.MIN_VALUE, Float.MAX_VALUE);

    private Limits() {
    }
}
