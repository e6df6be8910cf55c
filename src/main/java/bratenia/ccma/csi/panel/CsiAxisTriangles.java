/*
 * Shows drag markers for the current CSI target on the chart and turns marker drags into undoable
 * target edits. The constructor registers a listener on the overlay processor for spectrum and
 * x-scale changes, and dispose must remove it again. A change only requests a refresh; onRefresh
 * then rebuilds the marker rectangles from the editor's center, width and height. Dragging a
 * horizontal marker goes to CsiEditor.withDrag, dragging a vertical one to CsiEditor.withSpan, and
 * both results go to the owner's undo stack.
 */
package bratenia.ccma.csi.panel;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/** 
 * Axis markers for dragging the CSI center and span.
 */
final class CsiAxisTriangles extends MarkerPane {
    /**
     * Supplies the chart context, the current target editor and the undo stack that every marker
     * edit goes through.
     */
    private final CsiTab owner;
    
    /**
     * Kept so that unregisterListener removes the same instance that registerListener added.
     */
    private StateListener spectrumListener;

    public CsiAxisTriangles(CsiTab owner) {
        super(owner.getChartContext());
        this.owner = owner;
        setLineId(OverlayLinesProcessor.LineId.CSI_LINE_ID);
        WidgetPane.setWidgetIndex(this, 92);
        setId("csi-axis-triangles");
        registerListener();
    }

    @Override
    public void dispose() {
        unregisterListener();
        // The listener is removed before the base pane is torn down, so a late spectrum change
        // cannot request a refresh on a disposed pane.
        super.dispose();
    }

    private void registerListener() {
        final OverlayLinesProcessor lp = owner.getChartContext().getOverlayProcessor();
        // The listener only requests a refresh; the marker lists themselves are rebuilt later in
        // onRefresh.
        spectrumListener = o -> refreshMarkers();
        lp.addListener(spectrumListener, GraphState.GraphProperty.SPECTRUM, GraphState.GraphProperty.XSCALE);
    }

    private void unregisterListener() {
        owner.getChartContext().getOverlayProcessor().removeListener(spectrumListener);
    }

    void refreshMarkers() {
        refresh();
    }

    private void refresh() {
        requestRefresh();
    }

    @Override
    protected Object moveMarker(Marker marker, double oldPos, double newPos, Object dragUndoState) {
        if (marker.getOrientation() == Orientation.HORIZONTAL) {
            // a horizontal marker moves the CCSI center
            final Point2D oldCenterVis = new Point2D(oldPos, 0);
            // Both points have y set to 0 because withDrag reads only the horizontal distance
            // between them.
            final Point2D targetCenterVis = new Point2D(newPos, 0);
            owner.pushUndo(CsiEditor.withDrag(owner, oldCenterVis, targetCenterVis), dragUndoState == null);
        } else {
            // a vertical marker changes the CCSI span
            owner.pushUndo(CsiEditor.withSpan(owner, newPos - oldPos), dragUndoState == null);
        }
        // The same value is returned for both marker orientations.
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh() {
        final OverlayLinesProcessor lp = owner.getChartContext().getOverlayProcessor();
        final CalibrationEditor editor = owner.getTarget();
        final double center = editor.getCenter();
        // The marker rectangle spans three target widths centered on the target center; for
        // example center 100 and width 10 give 30, so the rectangle runs from 85 to 115.
        final double imaginaryWidth = 3 * editor.getWidth();
        final double minPPMVis = Math.min(Double.MAX_VALUE, center - imaginaryWidth / 2);
        final double maxPPMVis = Math.max(-Double.MAX_VALUE, center + imaginaryWidth / 2);
        final double height = editor.getHeight();
        List<Rectangle2D> list = Lists.newArrayList();
        // A single rectangle reaches from 0 up to the target height and is shared by both marker
        // orientations.
        list.add(new Rectangle2D(minPPMVis, 0, maxPPMVis - minPPMVis, height));

        // For an imaginary calibration, horizontal markers appear only when the x unit is points
        // and vertical markers are removed; otherwise both orientations show the same rectangle.
        boolean isImaginary = editor.getCalibration().isImaginary();
        if (isImaginary) {
            if (lp.getXUnit() == Unit.PTS) {
                getMarkers(Orientation.HORIZONTAL).setAll(list);
            } else {
                getMarkers(Orientation.HORIZONTAL).clear();
            }
            getMarkers(Orientation.VERTICAL).clear();
        } else {
            getMarkers(Orientation.HORIZONTAL).setAll(list);
            getMarkers(Orientation.VERTICAL).setAll(list);            
        }
        // The base refresh runs last so that it sees the marker lists that were just set.
        super.onRefresh();
    }

    /** Validates the marker slot and highlights the marker. */
    @Override
    protected void checkMarkerSlot(Marker marker, int slot) {
        super.validateMarker(marker, slot);
        marker.setHighlighted(true);
    }
}
