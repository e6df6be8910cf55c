package bratenia.ccma.core.view.chart.shapes;

/**
 * A Lorentzian line given by its height, center and full width at half height.
 */
public final class CRangeLine {

    private final double height;
    private final double center;
    private final double width;

    private CRangeLine(double height, double center, double width) {
        this.height = height;
        this.center = center;
        this.width = width;
    }

    public static CRangeLine of(double height, double center, double width) {
        return new CRangeLine(height, center, width);
    }

    public double getHeight() {
        return height;
    }

    public double getCenter() {
        return center;
    }

    public double getWidth() {
        return width;
    }

    /** @return the height of the line at x */
    public double valueAt(double x) {
        final double u = 2 * (x - center) / width;
        return height / (1 + u * u);
    }
}
