package bratenia.ccma.scaleline;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.core.view.chart.drag.DragMath;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Several static methods for performing non-UI math used in graphic editing.
 */
final class ScaleMath {

    /**
     * @param tool the tool being used to compute the new data
     * @param start the drag start point
     * @param end the drag end point
     * @return the tool's current correction with its center and amplitude adjusted for the drag
     */
    public static ShimCorrection zoomBoth(ScaleLineTool tool, Point2D start, Point2D end) {
        Preconditions.checkNotNull(tool);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        // Both parts are computed from the same unchanged target, then combined, so neither sees
        // the other's result.
        double f_x = moveHorizontally(tool, start, end).getCenter();
        double f_y = scaleVertically(tool, start, end).getAmplitude();
        return ((ShimCorrection) tool.getTarget()).withAmplitude(f_y).withCenter(f_x);
    }

    /**
     * @param tool the tool being used to compute the new data
     * @param start the drag start point
     * @param end the drag end point
     * @return the tool's current correction with its center moved by the horizontal drag distance
     */
    public static ShimCorrection moveHorizontally(ScaleLineTool tool, Point2D start, Point2D end) {
        Preconditions.checkNotNull(tool);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        ShimCorrection sc = (ShimCorrection) tool.getTarget();
        SpectralAxis axis = tool.getHost().getProcessorSettings().getSpectralAxis();

        double f_x_0 = sc.getCenter();
        double x_delta = DragMath.horizontalDelta(start, end);
        // The new center is clamped to the allowed handle range, so a drag past the limit stops at
        // the edge.
        double f_x = computeCenterBounds(axis, sc).clamp(f_x_0 + x_delta).doubleValue();
        return sc.withCenter(f_x);
    }

    /**
     * @param tool the tool being used to compute the new data
     * @param start the drag start point
     * @param end the drag end point
     * @return the tool's current correction with its amplitude scaled for the drag
     */
    public static ShimCorrection scaleVertically(ScaleLineTool tool, Point2D start, Point2D end) {
        Preconditions.checkNotNull(tool);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        ShimCorrection sc = (ShimCorrection) tool.getTarget();
        SpectralAxis axis = tool.getHost().getProcessorSettings().getSpectralAxis();
        double x_0 = sc.getAmplitude();
        double x;
        // The amplitude counts as at the lower limit when, in SI units, it is within 1e-10 of the
        // minimum frequency range.
        boolean render_exception = axis.convertSizeUnit(YScale.PTS, YScale.SI, x_0) - 1e-10 <= ProcessorLimits.SHIM_RANGE.getMin();
        if (render_exception) {
            // At the lower limit the scale is computed from a nominal amplitude instead.
            double nominal_shim_range = axis.getSiWidth() * ProcessorLimits.SHIM_RANGE.getMax();
            ShimCorrection tmp_sc = sc.withAmplitude(nominal_shim_range);
            x = DragMath.verticalScaleFromBase(new HandleShapeSet(tool.getHost().getProcessingPanel(), tmp_sc), start, end) * nominal_shim_range;
        } else {
            x = x_0 * DragMath.verticalScale(new HandleShapeSet(tool.getHost().getProcessingPanel(), sc), start, end);
        }
        double sw = tool.getHost().getProcessorSettings().getSpectralAxis().getSiWidth();
        // The result is clamped to the frequency range scaled by the spectral width in SI units.
        Range y_range = new Range(ProcessorLimits.SHIM_RANGE.getMin() * sw, ProcessorLimits.SHIM_RANGE.getMax() * sw);
        return sc.withAmplitude(y_range.clamp(x).doubleValue());
    }

    /**
     * @param tool the tool being used to compute the new data
     * @param start the drag start point
     * @param end the drag end point
     * @return the tool's current correction with its peak width adjusted for the drag
     */
    public static ShimCorrection adjustSpacing(ScaleLineTool tool, Point2D start, Point2D end, boolean allow_all) {
        Preconditions.checkNotNull(tool);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        ShimCorrection sc = (ShimCorrection) tool.getTarget();
        SpectralAxis axis = tool.getHost().getProcessorSettings().getSpectralAxis();

        double d_width = DragMath.widthDelta(start, end, allow_all);
        // The width is clamped in hertz to the application line width range, then converted back
        // to points.
        double sb_width = sc.getPeakWidth() + d_width;
        double sb_width_hz = axis.convertAxisDelta(Unit.PTS, Unit.HZ, sb_width);
        double sb_width_app_hz = AppDefaults.LINE_WIDTH_RANGE.clamp(sb_width_hz);
        double sb_width_app = axis.convertAxisDelta(Unit.HZ, Unit.PTS, sb_width_app_hz);
        return sc.withPeakWidth(sb_width_app);
    }

    public static ShimCorrection adjustOffset(ScaleLineTool tool, Point2D start, Point2D end, boolean add) {
        Preconditions.checkNotNull(tool);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        ShimCorrection sc = (ShimCorrection) tool.getTarget();
        SpectralAxis axis = tool.getHost().getProcessorSettings().getSpectralAxis();
        double drag_orig = sc.getRange();
        // The left handle sets add, which reverses the sign so dragging it outward widens the
        // range.
        double drag_new = drag_orig + (add ? -1 : 1) * DragMath.horizontalDelta(start, end);
        return sc.withRange(computeHandleBounds(axis, sc).clamp(drag_new));
    }

    /**
     * @param axis
     * @param sc
     * @return the range allowed for the correction's center, as given by the axis limits
     * and narrowed by the correction's range where the two overlap
     */
    private static Range computeCenterBounds(SpectralAxis axis, ShimCorrection sc) {
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(sc);

        // The axis limits are converted from ppm to points.
        Range range = new Range(axis.convertAxisUnit(Unit.PPM, Unit.PTS, ProcessorLimits.MODULET_RANGE.getMin()), axis.convertAxisUnit(Unit.PPM, Unit.PTS, ProcessorLimits.MODULET_RANGE.getMax()));

        double correctionRange = sc.getRange();
        int width = axis.getPointCount();
        assert width > 8;

        // The center must keep the range plus 2 points clear of the low end and the range plus 3
        // clear of the high end.
        Range center_range = new Range(correctionRange + 2, width - 3 - correctionRange);

        // Without an overlap the axis range is used unchanged.
        Range intersect_range = range.intersect(center_range);
        return intersect_range == null ? range : intersect_range;
    }

    /**
     * @param axis
     * @param sc
     * @return the range allowed for the given spectral axis and correction. 
     * The range's lower bound is the correction's offset plus one.
     */
    private static Range computeHandleBounds(SpectralAxis axis, ShimCorrection sc) {
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(sc);
        // The range stays at least one point above the sideband offset.
        double lo = sc.getOffset() + 1.0;
        int num_pts = axis.getPointCount();
        assert sc.getCenter() >= 2 || sc.getCenter() < num_pts - 2;

        // The upper limit keeps the range 2 points inside the low end and 3 inside the high end
        // from the center.
        double hi = Math.min(sc.getCenter() - 2, num_pts - 3 - sc.getCenter());
        return new Range(lo, hi);
    }


}
