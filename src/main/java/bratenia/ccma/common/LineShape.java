package bratenia.ccma.common;

/**
 * Arithmetic of Lorentzian line shapes.
 */
public final class LineShape {
    private LineShape() {
    }

    /** The ratio of two widths, a over b. */
    public static double ratio(final double a, final double b) {
        return a / b;
    }

    /**
     * The full width at half height of a Lorentzian peak of the given height H (the caller's
     * "halfHeight" holds the peak's full height) centred at center, from its value at one other
     * position: with L(x) = H / (1 + ((x - c) / g)^2), g = |x - c| / sqrt(H / L(x) - 1) and the width
     * is 2g. NaN or infinite when the value does not fit such a peak.
     */
    public static double estimateWidth(final double halfHeight, final double center, final double position, final double value) {
        return 2.0 * Math.abs(position - center) / Math.sqrt(halfHeight / value - 1.0);
    }
}
