package bratenia.ccma.core.math;

/**
 * The curve along which a CSI peak's height and width move together on a log scale: a line of
 * slope -1 in log-log space, so height times width stays the coefficient {@code k}.
 */
public final class LogCurve {

    private LogCurve() {
    }

    /** @return the coefficient of the curve through the given height and width */
    public static double coefficient(double height, double width) {
        return height * width;
    }

    /** @return the height of the curve at the given width */
    public static double heightAt(double coefficient, double width) {
        return coefficient / width;
    }

    /** @return the width at which the curve has the given height */
    public static double positionAt(double coefficient, double height) {
        return coefficient / height;
    }
}
