package bratenia.ccma.scaleline;

import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Draws the shape of the active shim correction and lets it be dragged.
 */
final class LineDragHandle extends ExtremaPathRenderer {

    private final ScaleLineTool tool;

    // Shapes of the current correction, kept until the next refresh.
    private HandleShapeSet cachedShapes;

    public LineDragHandle(ScaleLineTool tool) {
        super(tool.getHost(), true);
        this.tool = tool;
        setEmphasis(Emphasis.HEAVY_ALPHA);
        setInteractive(true);
        WidgetPane.setWidgetIndex(this, Integer.valueOf(36));
        setLineId(LineId.PROC_TOOL_LINE_ID);
        setId("sc-line");
        initAppearance();
    }

    @Override
    public void reset() {
        resetAppearance();
        super.reset();
    }


    private final void initAppearance() {}

    private final void resetAppearance() {}

    @Override
    protected void requestRefresh() {
        // Clearing the cache here makes the next getExtrema rebuild the shapes from the current
        // target.
        cachedShapes = null;
        super.requestRefresh();
    }

    @Override
    public Curve getExtrema(Range currentBounds) {
        // Shapes are built lazily on first use after each refresh and reused until the next one.
        if (cachedShapes == null)
            cachedShapes = new HandleShapeSet(getChart(), (ShimCorrection) tool.getTarget());
        return cachedShapes;
    }

    /**
     * Converts the drag points to graph co-ordinates and moves and scales
     * the correction by the drag.
     */
    @Override
    public Object computeExtra(Node node, Point2D start, Point2D end, Object token) {
        SpectrumPlotCanvas chart = tool.getHost().getProcessingPanel();
        // Drag points arrive in screen co-ordinates and are converted to graph co-ordinates before
        // the math.
        Point2D g_start = chart.toGraph(start);
        Point2D g_end = chart.toGraph(end);
        // A null token marks the first step of a drag, which opens a new undo entry.
        tool.pushUndo(ScaleMath.zoomBoth(tool, g_start, g_end), token == null);
        return Boolean.TRUE;
    }

    void refreshLine() {
        // Drops the cached shapes and redraws.
        requestRefresh();
    }

    /** Lets the handle take mouse input, or lets it pass through. */
    private void setInteractive(boolean interactive) {
        setMouseTransparent(!interactive);
    }
}
