package bratenia.ccma.csi.panel;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * An overlay sub-element for the current CSI, rendered in the spectrum modulet. This listens to changes to the
 * spectrum and rebuilds the curve geometry from the current CSI parameters.
 */
final class CsiLineSeries extends ExtremaPathRenderer {
    private final CsiTab tab;
    private PeakShapes series = null;
    private StateListener spectrumListener;

    public CsiLineSeries( CsiTab tab) {
        super(tab.getHost(), true);
        this.tab = tab;

        setEmphasis(Emphasis.HEAVY_ALPHA);
        setEnabled(true);

        WidgetPane.setWidgetIndex(this, Integer.valueOf(31));
        setLineId(LineId.CSI_LINE_ID);

        setId("csi-line");

        addSpectrumListener();
    }

    @Override
    public void finish() {
        // The listener is removed before the base teardown so a late spectrum change cannot
        // refresh a finished renderer.
        removeSpectrumListener();
        super.finish();
    }

    private void addSpectrumListener() {
        // Any change to the spectrum property only requests a refresh, which also clears the
        // cached curve.
        spectrumListener = state -> { requestRefresh(); };
        tab.getHost().getProcessorSettings().addListener(spectrumListener, GraphProperty.SPECTRUM);
    }

    private void removeSpectrumListener() {
        tab.getHost().getProcessorSettings().removeListener(spectrumListener);
    }

    @Override
    public Curve getExtrema(Range visRange) {
        // the curve is cached until the next refresh
        if (series == null) {
            CalibrationEditor target = tab.getTarget();
            SpectrumPlotCanvas context = tab.getHost().getProcessingPanel();
            double center = target.getCenter();
            double acwr = target.getWidth();
            double cwpts = target.getCalibWidthPts();

            // The curve is built once from center, width and calibration width in points, and
            // reused until requestRefresh or invalidate sets it back to null.
            series = new PeakShapes(AcwrValue.ofCapped( center, acwr, cwpts, context));
        }
        return series;
    }

    @Override
    protected void beforeRefresh() {
        super.beforeRefresh();

        OverlayLinesProcessor settings = tab.getHost().getProcessorSettings();
        SpectralAxis spectrum = settings.getSpectrum();
        CalibrationEditor target = tab.getTarget();

        // Both disable reasons are set before each refresh, so they follow the current target
        // and spectrum.
        disableFor(target.getCalibration().isImaginary(), "csi-is-imaginary");
        disableFor(spectrum == null, "no-spectrum-available");
    }

    @Override
    protected void requestRefresh() {
        // Dropping the cached curve before the base refresh forces getExtrema to rebuild it from
        // the current target; without this a redraw would show the stale shape.
        series = null;
        super.requestRefresh();
    }

    @Override
    public Object computeExtra(Node source, Point2D oldInPanel, Point2D newInPanel, Object oldExtra) {
        // Accepts a drag in panel coordinates and notifies the tab of the change in those coordinates.
        SpectrumPlotCanvas panel = tab.getHost().getProcessingPanel();
        Point2D oldInPlot = panel.toVisiblePoint(oldInPanel);
        Point2D newInPlot = panel.toVisiblePoint(newInPanel);
        // On later steps of a drag, the previous returned point is the anchor and only the panel
        // delta is applied to it, so steps accumulate from where the last step ended.
        if (oldExtra != null) {
            // continue from the point reached by the previous drag step
            double deltaX = newInPlot.getX() - oldInPlot.getX();
            double deltaY = newInPlot.getY() - oldInPlot.getY();
            oldInPlot = (Point2D) oldExtra;
            // For example, a previous point of (10, 4) and a move of (+2, -1) gives a new point of
            // (12, 3).
            newInPlot = new Point2D(oldInPlot.getX() + deltaX, oldInPlot.getY() + deltaY);
        }

        // Take the panned CSI and give it the width of the dragged one:
        CalibrationEditor locked = CsiEditor.withDrag(tab, oldInPlot, newInPlot);
        CalibrationEditor unlocked = CsiEditor.withPan(tab, oldInPlot, newInPlot);
        double acwr = locked.getWidth();
        // The pan result supplies the position, and the drag result supplies only the width.
        unlocked = unlocked.withWidth(acwr);
        // Only the first step of a drag (no previous extra) passes true here; later steps pass
        // false.
        tab.pushUndo( unlocked, oldExtra == null);

        // The returned point is handed back as oldExtra on the next step of the same drag.
        return newInPlot;
    }

    @Override
    protected void invalidate() {
        series = null;
        requestRefresh();
    }
}
