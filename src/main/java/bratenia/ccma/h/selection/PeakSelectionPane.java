/*
 * Handles selecting and hovering clusters of the one selected compound with the mouse, and shows
 * the selected clusters plus the hovered one as an overlay. One set of filters on the spectrum
 * covers enter, exit, move, drag, press and click. Each event goes through findPeakAt to resolve a
 * cluster, and the result is written back into the overlay-line model as the hovered cluster or
 * the new cluster selection. A model listener refreshes the overlay and drops the shift-selection
 * anchor whenever the compound, spectrum or profile changes. A separate click handler clears the
 * selection when the bare spectrum is clicked.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.range.Range;

import java.util.HashSet;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;
import static bratenia.ccma.overlaylines.OverlayLines.ChangeEvent.HOVERED_CLUSTER;
import static bratenia.ccma.overlaylines.OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR;
import static bratenia.ccma.overlaylines.OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR;
import static bratenia.ccma.overlaylines.OverlayLines.LineId.SEL_LINE_ID;
import static com.google.common.collect.Sets.newHashSet;
import static java.lang.Math.abs;
import static javafx.geometry.Orientation.HORIZONTAL;
import static javafx.scene.input.MouseEvent.MOUSE_CLICKED;
import static javafx.scene.input.MouseEvent.MOUSE_DRAGGED;
import static javafx.scene.input.MouseEvent.MOUSE_ENTERED_TARGET;
import static javafx.scene.input.MouseEvent.MOUSE_EXITED_TARGET;
import static javafx.scene.input.MouseEvent.MOUSE_MOVED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;

final class PeakSelectionPane extends PeakCompareBaseView {

    /**
     * Cluster that a shift-press extends a range from. It is null when no anchor is set.
     */
    private Cluster anchorPeak = null;
    private MouseSelectionHandler mouseHandler;
    private StateListener selectionListener;
    private DialogEventFilter clickHandler;

    public PeakSelectionPane(ProfilerApplication context) {
        super(context, false);

        setStyleFlags(StyledShapeOverlay.StyleFlag.HIDDEN);
        setEmphasis(StyledShapeOverlay.Emphasis.HEAVY_ALPHA);
        setLineId(SEL_LINE_ID);

        installListeners();
    }

    @Override
    public void reset() {
        anchorPeak = null;
        // The listeners are removed here, not in a dispose method, and the anchor is cleared,
        // before the base class resets.
        removeListeners();

        super.reset();
    }

    private void installListeners() {
        OverlayLines overlayLines = getModel();
        final SpectrumPlotCanvas spex = getSpectrum();

        selectionListener = change -> {
            if (SELECTED_CLUSTERS_PR.equals(change)) {
                requestRefresh();
            } else if (HOVERED_CLUSTER.equals(change)) {
                requestRefresh();
            } else if (SELECTED_COMPOUNDS_PR.equals(change)) {
                // For compound, spectrum or profile changes the anchor is dropped so that a later
                // shift-press cannot build a range from a cluster of the old data.
                anchorPeak = null;
                requestRefresh();
            } else if (GraphState.GraphProperty.SPECTRUM.equals(change)) {
                anchorPeak = null;
                requestRefresh();
            } else if (CnxDocumentBase.ChangeKind.METAPROFILE.equals(change)) {
                anchorPeak = null;
                requestRefresh();
            }
        };

        overlayLines.addStateListener(selectionListener, SELECTED_CLUSTERS_PR, HOVERED_CLUSTER, SELECTED_COMPOUNDS_PR,
                GraphState.GraphProperty.SPECTRUM, CnxDocumentBase.ChangeKind.METAPROFILE);

        mouseHandler = new MouseSelectionHandler();
        spex.addEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, mouseHandler);
        spex.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseHandler);
        spex.addEventFilter(MouseEvent.MOUSE_MOVED, mouseHandler);
        spex.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        spex.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseHandler);
        spex.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseHandler);

        // Registered as a handler, not a filter, so it runs in the bubbling phase after the
        // selection filter. It only fires for a still primary click whose target is the spectrum
        // canvas itself, not one of its overlays, and that clears the whole cluster selection.
        clickHandler = (Event arg) -> {
            final MouseEvent event = (MouseEvent) arg;
            if (event.isStillSincePress() && event.getTarget() == getSpectrum() && event.getButton() == MouseButton.PRIMARY) {
                overlayLines.setSelectedClusters((Set<Cluster>) null);
            }
        };

        spex.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    /**
     * Must mirror installListeners, removing each filter and the click handler by the same
     * instance and event type.
     */
    private void removeListeners() {
        OverlayLines overlayLines = getModel();
        final SpectrumPlotCanvas spex = getSpectrum();

        overlayLines.removeStateListener(selectionListener);

        spex.removeEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, mouseHandler);
        spex.removeEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseHandler);
        spex.removeEventFilter(MouseEvent.MOUSE_MOVED, mouseHandler);
        spex.removeEventFilter(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        spex.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseHandler);
        spex.removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseHandler);
        spex.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    @Override
    protected CompoundId getCompoundId() {
        final OverlayLines overlayLines = getModel();
        return overlayLines.getSingleCompound();
    }

    @Override
    protected Set getBackingSet() {
        final OverlayLines overlayLines = getModel();
        // The copy keeps the model's selected-cluster set unchanged when the hovered cluster is
        // added. The result is the selected clusters plus the hovered one, with no duplicate if
        // the hovered cluster is already selected.
        final Set<Cluster> peakIds = new HashSet<>(overlayLines.getSelectedClusters());

        Cluster hovered = overlayLines.getHoveredCluster();
        if (hovered != null) {
            peakIds.add(hovered);
        }

        return peakIds;
    }

    /**
     * Only these three overlay types take part in cluster selection; events aimed at any other
     * node are ignored by the mouse handler.
     */
    private boolean isSelectable(Object view) {
        return view instanceof CompoundSelectionLine
                || view instanceof ClusterAxisTriangles
                || view instanceof CompoundSelectionRects;
    }

    private class MouseSelectionHandler implements DialogEventFilter {

        public void handleMouse(MouseEvent event) {
            final EventType eventType = event.getEventType();
            final Widget view = WidgetPane.widgetOf((Node) event.getTarget());

            // Besides non-selectable targets, events on a path renderer near its curve are also
            // rejected, except exit events, which are never rejected on that ground.
            boolean rejectMouse = !isSelectable(view);
            if (view instanceof ExtremaPathRenderer && event.getEventType() != MOUSE_EXITED_TARGET) {
                rejectMouse |= ((ExtremaPathRenderer) view).isNearCurve(event.getX());
            }

            if (rejectMouse) {
                return;
            }

            if (eventType == MOUSE_CLICKED) {
                final OverlayLines overlayLines = PeakSelectionPane.this.getModel();

                Cluster id = findPeakAt(event);
                // Only a plain primary click on a cluster that has not moved since the press
                // changes the selection. Shift and shortcut clicks were already handled at press
                // time.
                final boolean shouldChangeSelection = id != null
                        && event.getButton() == MouseButton.PRIMARY
                        && !(event.isShortcutDown()
                                || event.isShiftDown())
                        && event.isStillSincePress();
                if (shouldChangeSelection) {
                    Set<Cluster> ids = newHashSet();

                    // A double click selects every cluster of the compound, for example clusters
                    // 0, 1 and 2 of a three-cluster compound.
                    if (event.getClickCount() >= 2) {
                        final Compound compound = overlayLines.getSelectedCompoundDetails();
                        final CompoundId compoundId = overlayLines.getSingleCompound();
                        assert compound != null && compoundId != null;

                        final int size = compound.getClusterCount();
                        for (int i = 0; i < size; ++i) {
                            ids.add(new Cluster(compoundId, i));
                        }
                    } else if (overlayLines.isClusterSelected(id)) {
                        // ids is still empty here, so clicking an already selected cluster leaves
                        // nothing selected. That cluster then stays hovered, and the anchor is
                        // cleared.
                        ids.remove(id);
                        anchorPeak = null;
                        overlayLines.setHoveredCluster(id);
                    } else {
                        ids.add(id);
                        anchorPeak = id;
                    }

                    overlayLines.setSelectedClusters(ids);
                }
            } else if (eventType == MOUSE_ENTERED_TARGET || eventType == MOUSE_MOVED || eventType == MOUSE_DRAGGED) {
                PeakSelectionPane.this.getModel().setHoveredCluster(findPeakAt(event));
            } else if (eventType == MOUSE_EXITED_TARGET) {
                PeakSelectionPane.this.getModel().setHoveredCluster(null);
            } else if (eventType == MOUSE_PRESSED) {
                // Press handling does the modifier-based selection. A shift-press selects from the
                // anchor to the pressed cluster and moves the anchor there. A shortcut-press
                // toggles that one cluster.
                OverlayLines overlayLines = PeakSelectionPane.this.getModel();
                Cluster id = findPeakAt(event);

                if (id != null && event.getButton() == MouseButton.PRIMARY) {
                    if (event.isShiftDown()) {
                        if (anchorPeak != null && !anchorPeak.equals(id)) {
                            selectRange(anchorPeak, id);
                        }
                        anchorPeak = id;
                    } else if (event.isShortcutDown()) {
                        Set<Cluster> ids = new HashSet<>(overlayLines.getSelectedClusters());

                        if (ids.contains(id)) {
                            ids.remove(id);
                        } else {
                            ids.add(id);
                        }

                        overlayLines.setSelectedClusters(ids);
                        anchorPeak = id;
                    } else {
                        // A plain press on an unselected cluster clears the selection, while a
                        // press on a selected cluster keeps it. That way a drag starting from a
                        // selected cluster acts on the whole selection, since ClusterAxisTriangles
                        // drags every selected cluster.
                        if (!overlayLines.isClusterSelected(id)) {
                            overlayLines.setSelectedClusters((Set<Cluster>) null);
                        }

                        anchorPeak = null;
                    }

                    overlayLines.setHoveredCluster(id);
                }
            }
        }

        /**
         * Selects each cluster whose shift falls in the range between the two clusters' shifts.
         * For example, with ends at 1.2 and 3.4 ppm, a cluster at 2.0 is selected and one at 3.6
         * is not. It replaces the current selection.
         */
        private final void selectRange(Cluster id1, Cluster id2) {
            final OverlayLines overlayLines = PeakSelectionPane.this.getModel();

            final Compound compound = overlayLines.getSelectedCompoundDetails();
            final CompoundId compoundId = overlayLines.getSingleCompound();
            assert compound != null && compoundId != null;

            Set<Cluster> ids = newHashSet();
            Range chemShiftR = new Range(compound.getClusterShift(id1.getIndex()),
                    compound.getClusterShift(id2.getIndex()));

            final int size = compound.getClusterCount();
            for (int i = 0; i < size; ++i) {
                if (chemShiftR.contains(compound.getClusterShift(i))) {
                    ids.add(new Cluster(compoundId, i));
                }
            }

            overlayLines.setSelectedClusters(ids);
        }

        /**
         * Resolves the cluster under the mouse in three steps. First the selection line's current
         * cluster, then the focused horizontal marker, and as a fallback the cluster whose shift
         * is nearest the mouse. It returns null when the compound has no such cluster.
         */
        private final Cluster findPeakAt(MouseEvent event) {
            final SpectrumPlotCanvas spectrum = getSpectrum();
            spectrum.trackMouse(event);
            final Widget widget = WidgetPane.widgetOf((Node) event.getTarget());
            final Widget view = isSelectable(widget) ? widget : null;
            final OverlayLines overlayLines = PeakSelectionPane.this.getModel();

            int peakGroupNdx = -1;

            Compound selectedCompound = overlayLines.getSelectedCompoundDetails();
            if (view instanceof MarkerPane) {
                final ClusterAxisTriangles markers = (ClusterAxisTriangles) view;

                Marker marker = markers.findMarker(event);
                // A vertical marker stands for the compound, not a cluster, so pointing at it
                // yields no cluster. Pointing at a horizontal marker, or at no marker, still
                // allows one.
                final boolean hasPeakGroups = marker == null || marker.getOrientation() == HORIZONTAL;
                if (!hasPeakGroups) {
                    selectedCompound = null;
                }
            }

            if (selectedCompound != null) {
                if (view instanceof CompoundSelectionLine) {
                    final CompoundSelectionLine line = (CompoundSelectionLine) view;
                    peakGroupNdx = line.getCurrentCluster();
                } else if (view instanceof ClusterAxisTriangles) {
                    final ClusterAxisTriangles markers = (ClusterAxisTriangles) view;
                    final Marker marker = markers.getFocusedMarker();

                    if (marker != null && marker.getOrientation() == HORIZONTAL) {
                        peakGroupNdx = marker.getIndex();
                    }
                }
            }

            // Example: cluster shifts 1.0, 2.5 and 4.0 with the mouse at 2.9 ppm give deltas 1.9,
            // 0.4 and 1.1, so index 1 is chosen. Because the comparison is strict, the first of
            // two equal deltas wins.
            if (peakGroupNdx == -1 && selectedCompound != null && view != null && view.isHover()) {
                Point2D mouse = new Point2D(event.getX(), event.getY());
                double visX = spectrum.toVisible(mouse.getX(), true);
                double chemShiftPPM = overlayLines.getSpectralAxis().convertAxisUnit(PTS, PPM, visX);

                final int size = selectedCompound.getClusterCount();
                double smallestDelta = Double.POSITIVE_INFINITY;
                int closestNdx = -1;
                for (int i = 0; i < size; ++i) {
                    double curChemShift = selectedCompound.getClusterShift(i);
                    double delta = abs(curChemShift - chemShiftPPM);
                    if (delta < smallestDelta) {
                        closestNdx = i;
                        smallestDelta = delta;
                    }
                }

                if (closestNdx != -1) {
                    peakGroupNdx = closestNdx;
                }
            }
            
            // hasCluster guards the index, so -1 or any index the compound lacks yields null.
            if (selectedCompound != null && selectedCompound.hasCluster(peakGroupNdx)) {
                Cluster id;
                id = new Cluster(selectedCompound.getId(), peakGroupNdx);
                return id;
            }

            return null;
        }

        @Override
        public void handle(Event event) {
            // The cast holds because this filter is registered only for mouse event types.
            handleMouse((MouseEvent) event);
        }
    }
}
