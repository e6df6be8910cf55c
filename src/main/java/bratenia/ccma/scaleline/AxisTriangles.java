/*
 * Keeps one marker region per axis, built from the tool's current shim correction, and turns drags
 * of those markers into edited corrections. onRefresh rebuilds the regions when a refresh is
 * requested, for example from updateFromLegend, and clears them when there is no spectral axis or
 * no correction. moveMarker sends horizontal markers to ScaleMath.moveHorizontally, which shifts
 * the center, and vertical markers to ScaleMath.scaleVertically, which scales the amplitude.
 * Either result is pushed to the tool's undo history.
 */
package bratenia.ccma.scaleline;

import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * This class manages the input gestures for the marker triangles on the axes scales.
 */
final class AxisTriangles extends MarkerPane {

    private final ScaleLineTool tool;

    AxisTriangles(ScaleLineTool tool) {
        super(tool.getHost());
        this.tool = tool;
        setLineId(LineId.PROC_TOOL_LINE_ID);
        // Uses the same widget index as the range handles of RangeHandleNode.
        WidgetPane.setWidgetIndex(this, Integer.valueOf(92));
        setId("sc-axis-triangles");
        removeHandlers();
    }

    @Override
    public void reset() {
        resetStyle();
        super.reset();
    }

    private void removeHandlers() {}

    private void resetStyle() {}


    /**
     * Requests a refresh of the markers.
     */
    void updateFromLegend() {
        requestRefresh();
    }

    @Override
    protected Object moveMarker(Marker marker, double oldPosition, double newPosition, Object token) {
        ShimCorrection new_sc;
        if (marker.getOrientation() == Orientation.HORIZONTAL) {

            // Horizontal markers are associated with horizontal motions;
            Point2D drag_start = new Point2D(oldPosition, Double.NaN);
            Point2D drag_end = new Point2D(newPosition, Double.NaN);
            // Only the x values carry the old and new marker positions here, and the y values are
            // left as NaN.
            new_sc = ScaleMath.moveHorizontally(tool, drag_start, drag_end);
        } else {

            // Vertical markers are associated with vertical motions.
            Point2D drag_start = new Point2D(Double.NaN, oldPosition);
            Point2D drag_end = new Point2D(Double.NaN, newPosition);
            new_sc = ScaleMath.scaleVertically(tool, drag_start, drag_end);
        }
        // A null token marks the first event of a drag, so pushUndo is told that this move starts
        // a new step, and later events of the same drag pass false.
        tool.pushUndo(new_sc, token == null);
        return Boolean.TRUE;
    }


    @Override
    protected void onRefresh() {
        ShimCorrection sc = ((ShimCorrection) tool.getTarget());
        if (tool.getHost().getProcessorSettings().getSpectralAxis() != null && sc != null) {
            double center = sc.getCenter();
            // The region spans three peak widths around the center: a center of 100 and a peak
            // width of 4 give a width of 12, so x runs from 94 to 106.
            double width = 3 * sc.getPeakWidth();
            double min_x = Math.min(Double.MAX_VALUE, center - width / 2);
            double max_x = Math.max(-Double.MAX_VALUE, center + width / 2);
            HandleShapeSet shapes = new HandleShapeSet(getChart(), (ShimCorrection) tool.getTarget());
            // The height is the summed height of the correction's shapes at the center, so
            // sidebands count when the correction has them.
            double max_y = shapes.maxValueAt(center);
            List<Rectangle2D> rects = Lists.newArrayList();
            rects.add(new Rectangle2D(min_x, 0.0, max_x - min_x, max_y));

            // Use the same marker region for both axes.
            getMarkers(Orientation.HORIZONTAL).setAll(rects);
            getMarkers(Orientation.VERTICAL).setAll(rects);
        } else {
            getMarkers(Orientation.HORIZONTAL).clear();
            getMarkers(Orientation.VERTICAL).clear();
        }
        // The superclass refresh runs after both marker lists are set, so it sees the new regions.
        super.onRefresh();
    }

    @Override
    protected void checkMarkerSlot(Marker marker, int i) {
        super.validateMarker(marker, i);
        // Each marker that passes through this check is shown highlighted.
        marker.setHighlighted(true);
    }

}
