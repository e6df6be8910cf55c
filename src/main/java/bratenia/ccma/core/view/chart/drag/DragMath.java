package bratenia.ccma.core.view.chart.drag;

import bratenia.ccma.core.view.chart.shapes.RangeCurve;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Distances and scale factors of a drag between two chart points, in data units.
 */
public final class DragMath {

    /** Height below which a point counts as on the baseline. */
    private static final double MIN_HEIGHT = 1e-12;

    private DragMath() {
    }

    /** @return how far the drag moved to the right */
    public static double horizontalDistance(Point2D start, Point2D end) {
        return end.getX() - start.getX();
    }

    public static double horizontalDelta(Point2D start, Point2D end) {
        return horizontalDistance(start, end);
    }

    /**
     * @return the factor the curve's height is multiplied by so that the point grabbed at start
     * follows the drag to end; the curve's value at the start is used where it is defined
     */
    public static double panDistance(RangeCurve curve, Point2D start, Point2D end) {
        final double grabbed = reference(curve.valueAt(start.getX()), start.getY());
        return end.getY() / grabbed;
    }

    /**
     * @return the factor the curve's height is multiplied by for a zoom drag: each drag of the
     * curve's own height up doubles it, down halves it
     */
    public static double zoomDistance(RangeCurve curve, Point2D start, Point2D end) {
        final double unit = Math.max(Math.abs(curve.getHeight()), Math.max(Math.abs(start.getY()), MIN_HEIGHT));
        return Math.pow(2, (end.getY() - start.getY()) / unit);
    }

    /** @return the width change of a zoom drag: the horizontal distance, negative when zooming in */
    public static double zoomDelta(Point2D start, Point2D end, boolean zoomingIn) {
        final double distance = Math.abs(horizontalDistance(start, end));
        return zoomingIn ? -distance : distance;
    }

    /** @return the factor by which the vertical drag scales a shape grabbed at start */
    public static double verticalScale(Object shapes, Point2D start, Point2D end) {
        Preconditions.checkNotNull(shapes);
        return end.getY() / reference(Double.NaN, start.getY());
    }

    /**
     * @return the factor of a vertical drag for a shape that was flattened to the baseline and is
     * drawn at its nominal size: the drag is measured from the baseline
     */
    public static double verticalScaleFromBase(Object shapes, Point2D start, Point2D end) {
        Preconditions.checkNotNull(shapes);
        return Math.max(0, end.getY()) / reference(Double.NaN, Math.abs(start.getY()));
    }

    /**
     * @return the width change of a drag on a width handle: its horizontal distance. Each drag
     * step, the first one included, counts in full.
     */
    public static double widthDelta(Point2D start, Point2D end, boolean initialStep) {
        return horizontalDistance(start, end);
    }

    private static double reference(double curveValue, double pointValue) {
        final double value = Double.isFinite(curveValue) && Math.abs(curveValue) > MIN_HEIGHT ? curveValue : pointValue;
        return Math.abs(value) > MIN_HEIGHT ? value : Math.copySign(MIN_HEIGHT, value);
    }
}
