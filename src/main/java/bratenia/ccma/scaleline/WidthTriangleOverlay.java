/*
 * Lets the user see and drag the width triangles of a ShimCorrection target on the spectrum plot.
 * onDrag converts the drag's start and end x to visible plot points, lets ScaleMath.adjustSpacing
 * derive a new effect, and pushes it as an undo step. onRefresh recomputes the hit area around the
 * peak before the base class redraws.
 */
package bratenia.ccma.scaleline;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.input.PanelBase;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

// Drag handle for the width triangles
final class WidthTriangleOverlay extends PanelBase {
	private final ScaleLineTool owner;

	WidthTriangleOverlay(ScaleLineTool owner) {
		super(owner.getController());
		this.owner = owner;
		WidgetPane.setWidgetIndex(this, 37);
		setLineId(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID);
		setId("sc-width-triangles");
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	// Requests a redraw of the overlay
	void refresh() {
		requestRefresh();
	}

	/** Same as {@link #refresh()}: places the handles for the current target. */
	void updateGeometry() {
		refresh();
	}

	@Override
	protected Object onDrag(double fromX, double toX, boolean isInitialDrag, Object statePayload) {
		SpectrumPlotCanvas panel = getChartData();
		Point2D from = panel.toVisiblePoint(new Point2D(fromX, 0));
		Point2D to = panel.toVisiblePoint(new Point2D(toX, 0));
		ShimCorrection effect = ScaleMath.adjustSpacing(owner, from, to, isInitialDrag);
		// The second argument is true only when the incoming payload is null; this method then
		// hands back Boolean.TRUE as its payload.
		owner.pushUndo(effect, statePayload == null);
		return Boolean.TRUE;
	}

	@Override
	protected void onRefresh() {
		SpectralAxis axis = owner.getController().getProcessorSettings().getSpectralAxis();
		SpectrumPlotCanvas panel = getChartData();
		ShimCorrection effect = (ShimCorrection) owner.getTarget();
		if (axis != null) {
			double center = effect.getCenter();
			double width = effect.getPeakWidth();
			double height = effect.getAmplitude();

			// Horizontal section between the triangles
			//  x positions are in PTS
			double edgeOverlap = 1;
			// The section spans center ± width in points: center 500 and width 4 give 496 to 504.
			double minPtx = center - edgeOverlap * width;
			double maxPtx = center + edgeOverlap * width;
			double minDx = panel.toFull(minPtx, true);
			double maxDx = panel.toFull(maxPtx, true);
			// In full plot coordinates each side is padded by (edgeOverlap + 1) inherited handle
			// widths, two with edgeOverlap 1, before conversion to visible coordinates.
			double minVx = panel.toVisible(minDx - (edgeOverlap + 1) * handleWidth, true);
			double maxVx = panel.toVisible(maxDx + (edgeOverlap + 1) * handleWidth, true);
			setHitArea(new Rectangle2D(minVx, 0, maxVx - minVx, height));
		} else {
			// Without an axis there is nothing to place, so the hit area is cleared.
			setHitArea(null);
		}
		super.onRefresh();
	}
}
