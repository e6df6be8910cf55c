package bratenia.ccma.core.view.chart.drag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.core.math.LogCurve;
import bratenia.ccma.core.view.chart.shapes.CRangeLine;
import bratenia.ccma.core.view.chart.shapes.RangeCurve;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

class DragMathTest {

    @Test
    void aPanScalesTheCurveSoTheGrabbedPointFollowsTheMouse() {
        final RangeCurve curve = new RangeCurve(CRangeLine.of(10, 100, 4));
        // grabbed at the apex, dragged to 15: the curve grows by half
        assertEquals(1.5, DragMath.panDistance(curve, new Point2D(100, 10), new Point2D(100, 15)), 1e-12);
        // grabbed half a width off the center, where the curve is at half height
        assertEquals(3.0, DragMath.panDistance(curve, new Point2D(102, 5), new Point2D(102, 15)), 1e-12);
        // without a position the grabbed height is the point's own
        assertEquals(2.0, DragMath.panDistance(curve, new Point2D(Double.NaN, 4), new Point2D(Double.NaN, 8)), 1e-12);
    }

    @Test
    void heightAndWidthStayOnTheirLogCurve() {
        final double k = LogCurve.coefficient(8, 2);
        assertEquals(4, LogCurve.heightAt(k, 4), 1e-12);
        assertEquals(4, LogCurve.positionAt(k, LogCurve.heightAt(k, 4)), 1e-12);
    }
}
