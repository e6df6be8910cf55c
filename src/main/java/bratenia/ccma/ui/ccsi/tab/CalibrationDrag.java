package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.expr.Expression;

import javafx.geometry.Point2D;

/**
 * The custom CSI a drag on the chart makes of the module's current one: the drag's points are in
 * chart data (points along x, point-scale intensity along y); a move along x shifts the CSI's
 * location, a move along y its height. A NaN coordinate leaves that part as it is.
 */
final class CalibrationDrag {

    private CalibrationDrag() {
    }

    /** A drag of the CSI line: moves both location and height. */
    static Calibration fromLine(final CcsiModule tool, final Point2D last, final Point2D next) {
        return moved(tool, last, next);
    }

    /** A drag of a marker along the x axis: moves the location. */
    static Calibration fromHorizontal(final CcsiModule tool, final Point2D last, final Point2D next) {
        return moved(tool, new Point2D(last.getX(), Double.NaN), new Point2D(next.getX(), Double.NaN));
    }

    /** A drag of a marker along the y axis: changes the height. */
    static Calibration fromVertical(final CcsiModule tool, final Point2D last, final Point2D next) {
        return moved(tool, new Point2D(Double.NaN, last.getY()), new Point2D(Double.NaN, next.getY()));
    }

    private static Calibration moved(final CcsiModule tool, final Point2D last, final Point2D next) {
        final Calibration csi = (Calibration) tool.getTarget();
        final SpectralAxis axis = tool.getHost().getProcessorSettings().getSpectrum();
        final double freq = axis.getFrequency();
        double location = csi.getPosition(freq);
        double height = csi.heightFor(PH.DEFAULT, freq, csi.getConcentration());
        final double dx = axis.convertAxisUnit(Unit.PTS, Unit.PPM, next.getX())
            - axis.convertAxisUnit(Unit.PTS, Unit.PPM, last.getX());
        final double dy = axis.convertYScale(YScale.PTS, YScale.SI, next.getY())
            - axis.convertYScale(YScale.PTS, YScale.SI, last.getY());
        if (!Double.isNaN(dx))
            location += dx;
        if (!Double.isNaN(dy))
            height += dy;
        return csi.withShape(Expression.of(location), Expression.of(height));
    }
}
