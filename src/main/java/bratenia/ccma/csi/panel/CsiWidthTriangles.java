/*
 * Handles the drag that changes the CSI peak's width, and keeps the handles' hit area around the
 * peak. A drag turns both screen positions into visible chart coordinates, changes the width by
 * how much farther from the center the pointer now is than where it started, and pushes the result
 * as an undo step. A refresh rebuilds the hit area from the target's center, width and height, or
 * clears it when there is nothing to handle.
 */
package bratenia.ccma.csi.panel;

import bratenia.ccma.chart.input.PanelBase;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.widget.WidgetPane;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Drag handles at the two sides of the CSI peak; dragging one away from the center widens the
 * peak, towards it narrows it.
 */
final class CsiWidthTriangles extends PanelBase {

    private final CsiTab owner;

    CsiWidthTriangles(CsiTab owner) {
        super(owner.getHost());
        this.owner = owner;
        WidgetPane.setWidgetIndex(this, 37);
        setLineId(OverlayLinesProcessor.LineId.CSI_LINE_ID);
        setId("csi-width-triangles");
    }

    /** Redraws the handles for the current target. */
    void refreshHandles() {
        requestRefresh();
    }

    @Override
    protected Object onDrag(double fromX, double toX, boolean isInitialDrag, Object statePayload) {
        final SpectrumPlotCanvas panel = getChartData();
        final CalibrationEditor editor = owner.getTarget();
        final SpectralAxis axis = owner.getHost().getProcessorSettings().getSpectralAxis();
        final double from = panel.toVisiblePoint(new Point2D(fromX, 0)).getX();
        final double to = panel.toVisiblePoint(new Point2D(toX, 0)).getX();
        final double center = editor.getCenter();
        // The width changes by the pointer's change in distance from the center, so either side
        // works: with center 5, a drag from 7 to 8 adds 2 - 1... that is |8-5| - |7-5| = 1, and a
        // drag from 3 to 2 also adds 1.
        final double newWidth = editor.getWidth() + Math.abs(to - center) - Math.abs(from - center);
        // A new undo step is started only when no payload is passed in; otherwise the edit joins
        // the current step.
        owner.pushUndo(CsiEditor.withShift(axis, editor, newWidth), statePayload == null);
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh() {
        final SpectralAxis axis = owner.getHost().getProcessorSettings().getSpectralAxis();
        final CalibrationEditor editor = owner.getTarget();
        // With no spectral axis, or an imaginary calibration, there are no handles, so the hit
        // area is cleared.
        if (axis != null && !editor.getCalibration().isImaginary()) {
            final SpectrumPlotCanvas panel = getChartData();
            // The area spans center minus width to center plus width, widened by two handle widths
            // on each side in full coordinates before converting back, so the handles past the
            // peak's edges can still be hit.
            final double minX = panel.toVisible(panel.toFull(editor.getCenter() - editor.getWidth(), true) - 2 * handleWidth, true);
            final double maxX = panel.toVisible(panel.toFull(editor.getCenter() + editor.getWidth(), true) + 2 * handleWidth, true);
            setHitArea(new Rectangle2D(minX, 0, maxX - minX, editor.getHeight()));
        } else {
            setHitArea(null);
        }
        // The base refresh runs after the hit area is set, so it works with the new area.
        super.onRefresh();
    }
}
