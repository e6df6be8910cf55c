/*
 * Draws the CCSI calibration curve as a draggable path on the processing chart. The curve is built
 * on first request and reused until invalidated. A drag is converted to data coordinates and
 * passed to CalibrationDrag.fromLine, and the resulting calibration is pushed as the module's
 * undoable target.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Draggable tool line that adjusts the CSI calibration.
 */
final class LineTool extends ExtremaPathRenderer
{
    private final CcsiModule ccsiTool;

    /**
     * Cached curve, rebuilt lazily from the current target after each invalidation.
     */
    private CalibrationCurve cachedRenderer = null;

    public LineTool(final CcsiModule modulet)
    {
        super(modulet.getHost(), true);

        this.ccsiTool = modulet;

        this.setEmphasis(Emphasis.HEAVY_ALPHA);
        this.setCrosshair(true);
        WidgetPane.setWidgetIndex(this, 36);

        this.setLineId(LineId.PROC_TOOL_LINE_ID);
        this.setId("ccsi-line");

        this.initialize();
    }

    @Override
    public void dispose()
    {
        this.releaseResources();
        super.dispose();
    }

    private final void initialize()
    {
        // Nothing to do.
    }

    private final void releaseResources()
    {
        // Nothing to do.
    }

    @Override
    protected void invalidate()
    {
        // Dropping the cache makes the next getExtrema call build a curve from the current
        // calibration.
        this.cachedRenderer = null;
        super.invalidate();
    }

    @Override
    public Curve getExtrema(final Range x)
    {
        // The requested range is not used; the same cached curve is returned for any range.
        if (this.cachedRenderer == null)
        {
            this.cachedRenderer = new CalibrationCurve(this.ccsiTool);
        }

        return this.cachedRenderer;
    }

    @Override
    public Object computeExtra(final Node anchor, final Point2D last, final Point2D next,
        final Object undoContext)
    {
        final SpectrumPlotCanvas canvas = this.ccsiTool.getHost().getProcessingPanel();
        // Pointer positions are turned into data coordinates through the processing panel before
        // the drag becomes a calibration.
        final Point2D last2 = canvas.toDataPoint(last);
        final Point2D next2 = canvas.toDataPoint(next);

        // The flag passed to pushUndo is true only when no undo context was supplied.
        this.ccsiTool.pushUndo(CalibrationDrag.fromLine(this.ccsiTool, last2, next2), undoContext == null);
        return Boolean.TRUE;
    }

    void refresh()
    {
        this.invalidate();
    }

    /** Shows the crosshair cursor over the line while it can be dragged. */
    private void setCrosshair(final boolean on)
    {
        // A null cursor restores the node's default cursor.
        setCursor(on ? javafx.scene.Cursor.CROSSHAIR : null);
    }
}
