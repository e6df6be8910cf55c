/*
 * Chart marker overlay for the CCSI module. On each refresh it derives one rectangle around the
 * target calibration's peak position, spanning its scaled line width, with height taken from the
 * calibration curve. Dragging a marker turns the old and new coordinate into a new Calibration
 * through CalibrationDrag, and the result is pushed as the module's undoable target.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Markers around the CSI peak position; dragging them adjusts the calibration.
 */
final class AxisTriangleTool extends MarkerPane
{
    /**
     * The owning module supplies the target calibration, the host's spectrum and the undo stack.
     */
    private final CcsiModule ccsiTool;

    AxisTriangleTool(final CcsiModule modulet)
    {
        super(modulet.getHost());

        this.ccsiTool = modulet;

        this.setLineId(LineId.PROC_TOOL_LINE_ID);
        WidgetPane.setWidgetIndex(this, 92);

        this.setId("ccsi-axis-triangles");

        this.removeHandlers();
    }

    @Override
    public void dispose()
    {
        this.release();
        super.dispose();
    }

    private void removeHandlers()
    {
        // Nothing to do.
    }

    private void release()
    {
        // Nothing to do.
    }

    void refresh()
    {
        invalidate();
    }

    @Override
    protected Object moveMarker(final Marker marker, final double lastv, final double guess,
        final Object undoContext)
    {
        Calibration calibration;

        // Horizontal markers move along x and vertical ones along y; the coordinate a marker does
        // not control is set to NaN.
        if (marker.getOrientation() == Orientation.HORIZONTAL)
        {
            final Point2D last = new Point2D(lastv, Double.NaN);
            final Point2D next = new Point2D(guess, Double.NaN);
            calibration = CalibrationDrag.fromHorizontal(this.ccsiTool, last, next);
        }
        else
        {
            final Point2D last = new Point2D(Double.NaN, lastv);
            final Point2D next = new Point2D(Double.NaN, guess);
            calibration = CalibrationDrag.fromVertical(this.ccsiTool, last, next);
        }

        // The flag passed to pushUndo is true only when no undo context was supplied for this
        // move.
        this.ccsiTool.pushUndo(calibration, undoContext == null);
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh()
    {
        final Calibration calibration = (Calibration) this.ccsiTool.getTarget();

        final SpectralAxis axis = this.ccsiTool.getHost().getProcessorSettings().getSpectrum();
        if (axis == null)
        {
            // Without a spectrum both marker lists are emptied, so nothing is drawn.
            this.getMarkers(Orientation.HORIZONTAL).clear();
            this.getMarkers(Orientation.VERTICAL).clear();
        }
        else
        {
            /* Horizontal */

            final double x0 = axis.convertAxisUnit(Unit.PPM, Unit.PTS, calibration.getPosition(axis.getFrequency()));

            // Width in points is the axis Hz width times the calibration's line width at the axis
            // frequency and resolution.
            final double width = axis.getHzWidth() * calibration.getLineWidth(axis.getFrequency(), axis.getResolution());
            // The rectangle spans 1.5 widths on each side of the peak; for example, x0 = 500 and
            // width = 10 give 485 to 515.
            final double x1 = x0 - 3 * width / 2;
            final double x2 = x0 + 3 * width / 2;

            // The rectangle's height is the calibration curve's value at the peak position.
            final double scale = (new CalibrationCurve(this.ccsiTool)).valueAt(x0);

            final List<Rectangle2D> rects = Lists.newArrayList();
            rects.add(new Rectangle2D(x1, 0, x2 - x1, scale));
            this.getMarkers(Orientation.HORIZONTAL).setAll(rects);
            // Both orientations get the same single-rectangle list.
            this.getMarkers(Orientation.VERTICAL).setAll(rects);
        }

        super.onRefresh();
    }

    @Override
    protected void checkMarkerSlot(final Marker marker, final int newValue)
    {
        super.validateMarker(marker, newValue);
        // After the superclass validates the new slot, the marker is shown as highlighted.
        marker.setHighlighted(true);
    }
}
