package bratenia.ccma.markup;

/**
 * The UI scale: sizes are given in em units (one em is the base font size, 12 px unscaled) and
 * multiplied by the scale factor, which the system property {@code platform.ui.scale} may set.
 */
public final class UiScale {

    /** Size in pixels of one em at factor 1. */
    public static final double EM_PIXELS = 12;

    public static final double factor = readFactor();
    public static final double FACTOR = factor;
    public static final double FONT_SCALE = factor;

    /** The scaled base font size. */
    public static final double baseFont = EM_PIXELS * factor;

    private UiScale() {}

    private static double readFactor() {
        try {
            double f = Double.parseDouble(System.getProperty("platform.ui.scale", "1"));
            return f > 0 && !Double.isInfinite(f) ? f : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Converts a size in ems into pixels. */
    public static double scale(double ems) { return ems * baseFont; }

    public static double em(double ems) { return scale(ems); }

    public static double scaled(double ems) { return scale(ems); }

    /** Converts a size in ems into whole pixels, rounded. */
    public static int scaleToInt(double ems) { return (int) Math.round(scale(ems)); }

    public static int scaleInt(double ems) { return scaleToInt(ems); }

    public static int toPixels(double ems) { return scaleToInt(ems); }

    public static int emPixels(double ems) { return scaleToInt(ems); }
}
