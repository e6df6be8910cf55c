/*
 * Draws drag markers around the selected peaks of the loaded compound and turns drags on them into
 * peak edit commands. A change listener and a peak-data listener invalidate the pane, and
 * onRefresh then recomputes one rectangle spanning the selected peaks, used for both horizontal
 * and vertical markers. Dragging a horizontal marker shifts peak centers and dragging the other
 * orientation changes peak heights, each through a command applied on the main window. The pane
 * relies on a chart node with the ID peak-selection-line, looked up lazily and cached until
 * dispose.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.PeakContextMenu;
import bratenia.ccma.b.commands.peaks.AdjustPeakCenters;
import bratenia.ccma.b.commands.peaks.AdjustPeakHeightsCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ContextMenu;

/**
 * The Peak Selection Tool for moving selected peaks vertically / horizontally in the graph.
 */
final class PeakSelectionTool extends MarkerPane {

    private final MainWindow graph;

    /**
     * Cached result of the lookup in getSelectionLine; null until first needed and reset in
     * dispose.
     */
    private PeakSelectionLine selectionLine = null;

    private StateListener selectionListener;

    private CompoundListener compoundListener;

    PeakSelectionTool(final MainWindow graph) {
        super(graph);

        this.graph = graph;
        setNodeId(OverlayLinesCustomizer.NodeId.SEL_LINE_ID);
        setMarkerMenu(new PeakContextMenu(graph, false));
        attachHandlers();
    }

    @Override
    public void dispose() {
        // Handlers are removed first so removeHandlers detaches the same cached line that was
        // attached, before the reference and the marker menu are cleared.
        removeHandlers();
        selectionLine = null;
        setMarkerMenu((ContextMenu) null);
        super.dispose();
    }

    private final void attachHandlers() {
        selectionListener = change -> {
            invalidate();
        };
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        // The compound, spectrum, adding mode and selected peaks each change the markers or the
        // style classes, so each triggers a refresh; a change of selected clusters alone does not.
        customizer.addChangeListener(selectionListener,
            OverlayLinesCustomizer.Property.COMPOUND,
            GraphState.Aspect.SPECTRUM,
            OverlayLinesCustomizer.Property.ADDING_MODE_CS,
            OverlayLinesCustomizer.Property.SELECTED_PEAKS_CS);
        compoundListener = new PeakDataAdapter() {
            @Override
            public void clusterChanged(final int clusterId, final boolean includeLines) {
                invalidate();
            }
            @Override
            public void peakChanged(final int clusterId, final int peakId) {
                // Only a change to a selected peak invalidates, since only those peaks decide the
                // rectangle; edits to other peaks are ignored.
                Set<ClusterIndex> indexes = customizer.getSelectedPeaks();
                if (indexes.contains(new ClusterIndex(clusterId, peakId))) {
                    invalidate();
                }
            }
            @Override
            public void peakUpdated(final int clusterId, final int peakId, final boolean fromUndo) {
                invalidate();
            }
        };
        customizer.getOverlay().addCompoundListener(false, compoundListener);
        assert getSelectionLine() != null;
        // Attaches the line found by ID, so the chart must already contain it when the tool is
        // built.
        attachLine(getSelectionLine());
    }

    private final void removeHandlers() {
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        customizer.removeChangeListener(selectionListener);
        customizer.getOverlay().removeCompoundListener(compoundListener);
        detachLine(getSelectionLine());
    }

    @Override
    protected void updateStyleClasses() {
        super.updateStyleClasses();
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        // The three classes track a missing compound, an empty peak selection and adding mode, and
        // are refreshed together with the base class's classes.
        toggleStyleClass(customizer.getCompound() == null, "no-compound-loaded");
        toggleStyleClass(customizer.getSelectedPeaks().isEmpty(), "no-peaks-selected");
        toggleStyleClass(customizer.isAddingMode(), "adding-mode-enabled");
    }

    @Override
    protected Object moveMarker(final Marker marker, final double x, final double y, final Object state) {
        Object result;
        // A horizontal marker edits peak centers and any other orientation edits heights; the two
        // coordinates received are passed on as the drag's start and end positions.
        if (marker.getOrientation() == Orientation.HORIZONTAL) {
            result = movePeakCenters(x, y, state);
        } else {
            result = movePeakHeights(x, y, state);
        }
        return result;
    }

    private Object movePeakCenters(final double x1, final double x2, final Object state) {
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
        if (peaks != null && peaks.size() > 0) {
            SpectralAxis axis = customizer.getSpectralAxis();
            Compound comp = customizer.getCompound();
            if (axis != null && comp != null) {

                // Create and save a command to adjust the peak centers for those that are
                // selected.
                Point2D fromOrigin = new Point2D(x1, 0.0);
                Point2D toOrigin = new Point2D(x2, 0.0);
                // A null state marks the drag as finished, so only then is the command flagged
                // final.
                boolean isFinal = state == null;
                // Only the x values matter for centers, so both points are placed at y = 0.
                AdjustPeakCenters command = AdjustPeakCenters.fromDrag(graph, peaks, fromOrigin, toOrigin, isFinal);
                graph.applyCommand(command);
            }
        }
        // Returns TRUE whether or not a command was issued, including when no peaks are selected.
        return Boolean.TRUE;
    }

    @SuppressWarnings("unused")
    private Object movePeakHeights(final double y1, final double y2, final Object state) {
        Object result = null;
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
        if (peaks != null && peaks.size() > 0) {
            SpectralAxis axis = customizer.getSpectralAxis();
            Compound comp = customizer.getCompound();
            if (axis != null && comp != null) {

                // Create and save a command to adjust the peak heights for those that are
                // selected.
                boolean isFinal = state == null;
                // The height change is spread over the selected peaks by weights from
                // PhaseUtils.normalizedWeights, and the command receives the drag distance y2 -
                // y1, for example 40 for a drag from 10 to 50.
                PhaseUtils.PeakWeightMap weightMap = PhaseUtils.normalizedWeights(comp, peaks);
                assert weightMap.size() > 0;
                AdjustPeakHeightsCommand command =
                    AdjustPeakHeightsCommand.fromDrag(graph, weightMap, y2 - y1, isFinal);
                graph.applyCommand(command);
            }
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh() {
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        SpectralAxis axis = customizer.getSpectralAxis();
        Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
        // Without an axis, a compound or a selected peak there is nothing to frame, so both marker
        // lists are emptied.
        if (axis == null || comp == null || peaks.isEmpty()) {
            getMarkers(Orientation.HORIZONTAL).clear();
            getMarkers(Orientation.VERTICAL).clear();
        } else {

            // The currently visible range of the graph.
            Rectangle2D viewPane = graph.getGraphView().getVisibleBounds();
            // The visible x bounds of the view, used only to fetch the selection line's curve.
            Range visible = new Range(viewPane.getMinX(), viewPane.getMaxX());

            // Find the minimum and maximum selected peaks in the data coordinates.
            double minPeak = Double.POSITIVE_INFINITY;
            double maxPeak = Double.NEGATIVE_INFINITY;
            ClusterIndex minIdx = null;
            ClusterIndex maxIdx = null;
            // Converts each center from PPM to points and keeps the smallest and largest along
            // with their peaks; a single selected peak is both minimum and maximum.
            for (ClusterIndex peakIdx : peaks) {
                double peakCenter = comp.getPeakCenter(peakIdx.getClusterId(), peakIdx.getPeakId());
                double test = axis.convertAxisUnit(Unit.PPM, Unit.PTS, peakCenter);
                if (test < minPeak) {
                    minPeak = test;
                    minIdx = peakIdx;
                }
                if (test > maxPeak) {
                    maxPeak = test;
                    maxIdx = peakIdx;
                }
            }

            assert minIdx != null && maxIdx != null;

            // The visible half-width is 3 times half of the greater FWHH (scaled by the
            // Hz width) of the outermost selected peaks.
            double maxFWHH = Math.max(comp.getPeakWidth(minIdx), comp.getPeakWidth(maxIdx));
            // Worked example: outer peaks at 100 and 140 points, a larger width of 5 and a Hz
            // width of 2 give 3 * (2 * 5) / 2 = 15, so the range runs from 85 to 155.
            double visibleHalfHW = 3.0 * (axis.getHzWidth() * maxFWHH) / 2.0;
            double minX = minPeak - visibleHalfHW;
            double maxX = maxPeak + visibleHalfHW;

            // The visible height is the larger of the two curve values at the ends of the range.
            Curve curve = getSelectionLine().getCurve(visible);
            double[] xCoords = new double[2];
            double[] yValues = new double[2];
            // The curve's values at minX and maxX are written into yValues; the taller one sets
            // the rectangle height, which starts at y = 0.
            curve.getIntersections(minX, maxX, xCoords, yValues);
            double visibleHeight = yValues[0];
            if (yValues[1] > visibleHeight) {
                visibleHeight = yValues[1];
            }

            // Create the rectangle objects for the horizontal and vertical selection regions.
            List<Rectangle2D> shapes = Lists.newArrayList();
            shapes.add(new Rectangle2D(minX, 0.0, maxX - minX, visibleHeight));
            // The same single rectangle goes to both orientations, so horizontal and vertical
            // markers frame the same region.
            getMarkers(Orientation.HORIZONTAL).setAll(shapes);
            getMarkers(Orientation.VERTICAL).setAll(shapes);
        }
        super.onRefresh();
    }

    @Override
    protected void checkMarkerSlot(final Marker marker, final int slotId) {
        // Validation is delegated to validateMarker, and every marker passing through here is then
        // highlighted.
        super.validateMarker(marker, slotId);
        marker.setHighlighted(true);
    }

    private PeakSelectionLine getSelectionLine() {
        if (selectionLine == null) {
            // Found by CSS ID in the chart node; the cast requires that node to be a
            // PeakSelectionLine.
            selectionLine = (PeakSelectionLine) getChartNode().lookup("#peak-selection-line");
            assert selectionLine != null;
        }
        return selectionLine;
    }
}
