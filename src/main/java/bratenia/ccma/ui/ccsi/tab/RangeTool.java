/*
 * Handles the width handles of the custom CSI on the spectrum chart. onRefresh sets the hit area
 * around the peak from the calibration's center, width and height in chart points. onDrag turns a
 * horizontal drag into a new width and pushes it through the module's undo. refresh asks PanelBase
 * for a redraw.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.chart.input.PanelBase;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.expr.Expression;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * The width handles of the custom CSI being edited: dragging them away from the peak widens it,
 * towards it narrows it.
 */
final class RangeTool extends PanelBase {

    private final CcsiModule module;

    RangeTool(final CcsiModule module) {
        super(module.getHost());
        this.module = module;
        WidgetPane.setWidgetIndex(this, 37);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        setId("ccsi-width-triangles");
    }

    void refresh() {
        requestRefresh();
    }

    @Override
    protected Object onDrag(final double fromX, final double toX, final boolean isInitialDrag, final Object statePayload) {
        final SpectralAxis axis = module.getHost().getProcessorSettings().getSpectralAxis();
        // With no axis nothing is changed, and Boolean.FALSE is returned instead of TRUE.
        if (axis == null) return Boolean.FALSE;
        final SpectrumPlotCanvas panel = getChartData();
        final Calibration c = (Calibration) module.getTarget();
        final double freq = axis.getFrequency();
        // Both drag ends are mapped to visible chart coordinates, so they can be compared with the
        // center in points.
        final double from = panel.toVisiblePoint(new Point2D(fromX, 0)).getX();
        final double to = panel.toVisiblePoint(new Point2D(toX, 0)).getX();
        final double center = axis.convertAxisUnit(Unit.PPM, Unit.PTS, c.getPosition(freq));
        // the handles sit half a width from the center, so the width changes by twice the move
        final double deltaPts = 2 * (Math.abs(to - center) - Math.abs(from - center));
        // Subtracting the conversion of 0 removes the axis offset, leaving the width change in Hz.
        final double deltaHz = axis.convertAxisUnit(Unit.PTS, Unit.HZ, deltaPts) - axis.convertAxisUnit(Unit.PTS, Unit.HZ, 0);
        // The size comes from the Hz change and the sign from the point change, so moving outward
        // always widens. For example, a handle dragged from 10 to 13 points from the center gives
        // deltaPts = 6, and the width grows by that many points in Hz. The result never drops
        // below the calibrant minimum.
        final double width = Math.max(ProcessorLimits.CALIBRANT_VALUE.getMin().doubleValue(),
            c.widthFor(PH.DEFAULT, freq) + Math.abs(deltaHz) * Math.signum(deltaPts));
        // The flag passed to pushUndo is true only when the drag carries no state payload;
        // otherwise it is false.
        module.pushUndo(CsiReferenceTypes.create(c.getName(), c.getConcentration(), c.getCenter(), c.getHeight(),
            Expression.of(width)), statePayload == null);
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh() {
        final SpectralAxis axis = module.getHost().getProcessorSettings().getSpectralAxis();
        final Calibration c = (Calibration) module.getTarget();
        // An imaginary calibration or a missing axis leaves the handles with no hit area.
        if (axis != null && !c.isImaginary()) {
            final SpectrumPlotCanvas panel = getChartData();
            final double freq = axis.getFrequency();
            final double center = axis.convertAxisUnit(Unit.PPM, Unit.PTS, c.getPosition(freq));
            final double halfWidth = Math.abs(axis.convertAxisUnit(Unit.HZ, Unit.PTS, c.widthFor(PH.DEFAULT, freq))
                - axis.convertAxisUnit(Unit.HZ, Unit.PTS, 0)) / 2;
            final double height = axis.convertSizeUnit(YScale.SI, YScale.PTS, c.heightFor(PH.DEFAULT, freq, c.getConcentration()));
            // The hit area reaches two handle widths beyond each half-width edge. The offset is
            // added in full coordinates and then mapped back to visible ones.
            final double minX = panel.toVisible(panel.toFull(center - halfWidth, true) - 2 * handleWidth, true);
            final double maxX = panel.toVisible(panel.toFull(center + halfWidth, true) + 2 * handleWidth, true);
            // Vertically, the area spans from 0 up to the peak height in points.
            setHitArea(new Rectangle2D(minX, 0, maxX - minX, height));
        } else {
            setHitArea(null);
        }
        super.onRefresh();
    }
}
