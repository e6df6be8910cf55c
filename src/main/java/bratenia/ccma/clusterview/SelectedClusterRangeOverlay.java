/*
 * Draws one dashed, lightly emphasized region per cluster of the current compound, each built from
 * the cluster's ppm range converted to points. Spectrum, compound and selected-cluster changes,
 * and the listed peak and cluster callbacks, rebuild the region list through refreshRanges.
 * updateConditions reruns whenever the list changes, and it blocks the overlay without an axis,
 * without a region-based compound or with no regions. Primary presses and clicks are passed to the
 * peak selection line. Dragging moves the selected peaks' centers horizontally and changes their
 * heights vertically, as one combined command per drag step.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.common.PhaseUtils.PeakWeightMap;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.RangedCompound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.a.c.c.overlay.SpectrumRegionRects;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.b.commands.peaks.AdjustPeakCenters;
import bratenia.ccma.b.commands.peaks.AdjustPeakHeightsCommand;
import bratenia.ccma.customizer.commands.compound.drag.CombinedCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.LineId;
import bratenia.utils.range.Range;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Shows the cluster ranges of the current compound.
 */
class SelectedClusterRangeOverlay extends SpectrumRegionRects {

    /**
     * All three listeners are kept so that removeListeners can unregister the exact instances that
     * were added.
     */
    private StateListener spectrumListener;
    private CompoundListener compoundListener;
    private InvalidationListener invalidationListener;

    public SelectedClusterRangeOverlay(GraphView owner) {
        super(owner, true);

        setEmphasis(Emphasis.LIGHT_ALPHA);
        setFlags(new StyleFlag[]{StyleFlag.DASHED});
        setLineId(LineId.COMP_LINE_ID);
        attachListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    private void attachListeners() {
        // The graph state is used as an OverlayLinesCustomizer, and the cast fails if it is
        // anything else.
        final OverlayLinesCustomizer customizer = (OverlayLinesCustomizer) getGraphState();

        spectrumListener = (value) -> {
            refreshRanges();
        };
        customizer.addListener(spectrumListener,
                GraphProperty.SPECTRUM,
                ChangeType.COMPOUND,
                ChangeType.SELECTED_CLUSTERS_CS);

        // Every peak and cluster callback overridden here rebuilds all of the regions, not only
        // the region that changed.
        compoundListener = new PeakDataAdapter() {
            @Override
            public void peakAdded(int row, int value) {
                refreshRanges();
            }

            @Override
            public void peakLinkChanged(int row, int peak, boolean linked){
                refreshRanges();
            }

            @Override
            public void peakChanged(int row, int offset) {
                refreshRanges();
            }

            @Override
            public void peakRemoved(int row, int peak) {
                refreshRanges();
            }

            @Override
            public void peaksChanged() {
                refreshRanges();
            }

            @Override
            public void clusterChanged(int row, boolean shape) {
                refreshRanges();
            }

            @Override
            public void clustersChanged() {
                refreshRanges();
            }
        };
        customizer.getOverlay().addListener(false, compoundListener);

        // A change to the region list re-runs updateConditions so the enabled checks follow the new list.
        invalidationListener = (value) -> {
            updateConditions();
        };
        // This listener is removed in removeListeners, along with the two state listeners.
        getRegionPoints().addListener(invalidationListener);

        setOnMousePressed((MouseEvent event) -> {
            if (event.getButton() == MouseButton.PRIMARY
                    && !event.isShortcutDown()) {
                // The event position is converted through the compound line root rather than
                // through this overlay.
                final Point2D clickPt = ((MainWindow)getGraphView()).getCompoundLineRoot().toPointCoordinates(new Point2D(event.getX(), event.getY()));

                final SpectralAxis spectrumAxis = customizer.getSpectrumAxis();
                final Compound compound= customizer.getCompound();
                
                // Nothing to do without an axis and a compound.
                if (spectrumAxis != null && compound != null) {
                    final double x = spectrumAxis.convert(Unit.PTS, Unit.PPM, clickPt.getX());
                    // The search is not limited to unselected peaks, so the result may already be
                    // selected. The next test handles that case.
                    ClusterIndex clusterIndex = PhaseUtils.findNearestPeak(
                            compound, x, Double.MAX_VALUE, null);
                    // Only pass the press on when the nearest peak isn't selected yet.
                    if (clusterIndex != null &&
                        !customizer.getSelectedPeaks().stream().anyMatch(c -> c.equals(clusterIndex))) {
                        final PeakSelectionLine selectionLane = getPeakSelectionLine();
                        selectionLane.handleMouseClick(event);
                    }
                }
            }
        });

        setOnMouseClicked((MouseEvent event) -> {
            // Clicks are not filtered the way presses are. Every primary click goes to the
            // selection line.
            if (event.getButton() == MouseButton.PRIMARY) {
                final PeakSelectionLine selectionLane = getPeakSelectionLine();
                selectionLane.handleMouseClick(event);
            }
        });
    }

    private void removeListeners() {
        final OverlayLinesCustomizer customizer = (OverlayLinesCustomizer) getGraphState();
        customizer.removeListener(spectrumListener);
        customizer.getOverlay().removeListener(compoundListener);
        getRegionPoints().removeListener(invalidationListener);
    }

    /**
     * Rebuild the ranges to pick up changes in the data.
     */
    private void refreshRanges() {
        final OverlayLinesCustomizer customizer = (OverlayLinesCustomizer) getGraphState();
        final Compound compound = customizer.getCompound();
        final SpectralAxis axis = customizer.getSpectrumAxis();
        // With no compound or no axis, the empty list clears every region.
        List rangePointList = Collections.emptyList();
        if (compound != null && axis != null) {
            rangePointList = compound.clusterIndices().
                    mapToObj(Integer::valueOf).
                    map(n -> {
                        // The compound is assumed to be a RangedCompound; updateConditions disables the
                        // overlay when it is not region-based.
                        final Range range = ((RangedCompound) compound).getClusterRange(n.intValue(), true);
                        // Each cluster's range is converted from ppm to points and turned into a
                        // region with the fixed bounds -1.0 and 1.0. Clusters 0, 1 and 2 give
                        // three regions in index order.
                        return axis.convertRange(Unit.PPM, Unit.PTS, range).toRegion(-1.0, 1.0);
                    }).
                    collect(Collectors.toList());
        }
        // setAll fires the region-list listener, which runs updateConditions; the explicit call below runs it
        // again.
        getRegionPoints().setAll(rangePointList);
        updateConditions();
    }

    @Override
    protected void updateConditions() {
        super.updateConditions();
        final OverlayLinesCustomizer customizer = (OverlayLinesCustomizer) getGraphState();
        check(customizer.getSpectrumAxis() == null, "no-spectrum");
        check(getRegionPoints().isEmpty(), "ranges-is-empty");
        final Compound compound = customizer.getCompound();
        check(compound == null, "no-compound-loaded");
        // This check applies only when a compound exists, since a missing compound is already
        // reported by the previous check.
        check(compound != null &&
              compound.getAnalysisMethod() != AnalysisMethod.REGION_BASED,
              "sel-comp-isnt-regionbased");
    }

    /**
     * Drags the selected peaks, adjusting their centers and heights.
     *
     * @param peak the node that is being dragged.
     * @param downPixelXY mouse location at start of drag
     * @param currentPixelXY mouse location after drag
     * @param handleObject a handle representing a move in progress
     * @return a handle representing an active move, or {@code null} if no move was necessary.
     */
    @Override
    public Object drag(Node peak, Point2D downPixelXY,
                             Point2D currentPixelXY, Object handleObject) {
        // Both mouse points are converted through the compound line root. A drag step does nothing
        // and returns null unless there is an axis, a compound and at least one selected peak.
        MainWindow owner = (MainWindow) getGraphView();
        final CompoundLineRoot pane = owner.getCompoundLineRoot();
        downPixelXY = pane.toPointCoordinates(downPixelXY);
        currentPixelXY = pane.toPointCoordinates(currentPixelXY);
        PeakWeightMap weightMap = null;
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        final SpectralAxis axis = customizer.getSpectrumAxis();
        final Compound compound = customizer.getCompound();
        final Set<ClusterIndex> clusters = customizer.getSelectedPeaks();
        if (axis != null && compound != null && !clusters.isEmpty()) {
            //If the handle is null we must be starting a drag
            final boolean firstTime = handleObject == null;
            if(firstTime){
                // The first step, with a null handle, computes normalized weights for the selected
                // peaks. Later steps reuse the map returned earlier as the handle, so the weights
                // stay fixed for the whole drag.
                weightMap = PhaseUtils.normalizedWeights(compound, clusters);
            } else {
                weightMap = (PeakWeightMap)handleObject;
            }
            // The centers follow only the horizontal movement, because both y values are set to 0.
            final AdjustPeakCenters centersCommand =
                AdjustPeakCenters.fromDrag(owner, clusters,
                        new Point2D(downPixelXY.getX(), 0.0),
                        new Point2D(currentPixelXY.getX(), 0.0),
                        firstTime);
            // The heights follow the vertical difference in point coordinates. A drag from y 100
            // to y 80 passes -20 together with the weight map.
            final AdjustPeakHeightsCommand heightsCommand =
                AdjustPeakHeightsCommand.fromDrag(owner,
                        weightMap, currentPixelXY.getY() - downPixelXY.getY(),
                        firstTime);            
            // The heights and centers commands are run as one combined command. The flag is true
            // when more than one peak is selected.
            owner.execute(CombinedCommand.combine(
                    owner, clusters.size() > 1,
                    heightsCommand, centersCommand, null));
        }

        // The weight map returned here is passed back as handleObject on the next drag step.
        return weightMap;
    }
    
    /**
     * Looks up the first canvas node with the CSS id "peak-selection-line". If none exists, the
     * lookup yields null and only the assert reports it.
     */
    private PeakSelectionLine getPeakSelectionLine() {
        PeakSelectionLine line = (PeakSelectionLine) getCanvas().lookup("#peak-selection-line");
        assert line != null;
        return line;
    }
}
