package bratenia.ccma.h.selection;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundDetails;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.profiler.cache.commands.edit.ClusterShiftCommand;
import bratenia.ccma.profiler.cache.commands.edit.CombinedCommand;
import bratenia.ccma.profiler.cache.commands.edit.SetConcentrationCommand;
import bratenia.ccma.selection.PeakRangeFilter;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.math.Interval;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Selection line that shows a ghost of the selected compound while its concentration is unknown, and commits the
 * ghost when the user presses on one of the selection widgets.
 */
final class PeakCompareGhostView extends CompoundSelectionLine {

    /**
     * Each mode's fraction sets how much of the bounds height the ghost's tallest peak fills;
     * values must lie in (0, 1].
     */
    private enum ZoomMode {
        FULLZOOM(0.3),
        ZOOMEDIN(0.7),
        HIDDEN(0.06);

        final double fraction;

        ZoomMode(double fraction) {
            if (fraction > 1.0 || fraction <= 0.0) throw new IllegalArgumentException();
            this.fraction = fraction;
        }

        /**
         * Returns the fraction of the bounds' height that the ghost's tallest peak is scaled to.
         *
         * @return The fraction
         */
        public double getFraction() {
            return fraction;
        }
    }

    /** Default ghost concentration */
    private static final Concentration UNIT_ZOOM = Concentration.of(1.0);

    /** Is the ghost currently active? */
    private boolean ghostActive = false;

    /** Concentration of compounds in ghost */
    private Concentration ghostConc = null;

    /** Cluster shifts of the ghost */
    private Map ghostMap = null;

    /** Compound with the ghost concentration and shifts applied */
    private Compound ghostCompound = null;

    /** Set when the ghost is committed on a mouse press; cleared on mouse release */
    private boolean dragging = false;

    /** Listener for selection and metaprofile changes */
    private StateListener selectionListener;

    /** Change listener */
    private ChangeListener2 compoundListener;

    /** Selection listener */
    private SelectionObserver compoundEventListener;

    /** Mouse filter on graph data */
    private DialogEventFilter mouseFilter;

    /** Refreshes the ghost when the quick filter changes */
    private QuickFilterListener clusterRefresher;

    /**
     * Construct a new instance.
     *
     * @param owner The owning application
     */
    PeakCompareGhostView(ProfilerApplication owner) {
        super(owner);
        // Installs the ghost's listeners; it must run before updateGhost so later changes keep the
        // ghost current.
        bindListeners();
        updateGhost();
    }

    @Override
    public void dispose() {
        unbindListeners();
        ghostCompound = null;
        super.dispose();
    }

    private void bindListeners() {
        final OverlayLines model = getModel();

        selectionListener = change -> {
            // Compound selection or metaprofile changes rebuild the ghost, while a non-empty
            // cluster selection commits it.
            if (change.equals(OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR)) {
                updateGhost();
            } else if (CnxDocumentBase.ChangeKind.METAPROFILE.equals(change)) {
                updateGhost();
            } else if (OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR.equals(change)
                && !model.getSelectedClusters().isEmpty()) {
                commitGhost();
            }
        };
        model.addStateListener(selectionListener, OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR,
            OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR, CnxDocumentBase.ChangeKind.METAPROFILE);

        compoundListener = new ModelListener() {

            @Override
            public void concentrationChanged(CompoundId d, Concentration prev, Concentration next, boolean ghost) {
                if (d.equals(getCompoundId())) updateGhost();
            }

            @Override
            public void clusterChanged(Cluster comp, bratenia.ccma.core.values.Cluster prev, bratenia.ccma.core.values.Cluster replacement, boolean ghost) {
                if (comp.getCompoundId().equals(getCompoundId())) updateGhost();
            }
        };
        model.getLines().addChangeListener(false, compoundListener);

        compoundEventListener = new SelectionListener() {
            @Override
            public void selectionChanged(CompoundId d, final boolean ghost) {
                if (d.equals(getCompoundId())) updateGhost();
            }
        };
        model.getCompoundSelection().addSelectionListener(compoundEventListener);

        mouseFilter = event -> {
            final MouseEvent mouseEvent = (MouseEvent) event;
            final Widget widget = WidgetPane.widgetOf((Node) mouseEvent.getTarget());
            if (widget instanceof CompoundSelectionLine
                || widget instanceof CompoundSelectionRects
                || widget instanceof ClusterAxisTriangles) {
                // Presses on any selection widget commit the ghost before the widget handles the
                // press, because this is an event filter; release only ends the drag state.
                if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    commitGhost();
                } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    dragging = false;
                }
            }
        };

        getChartData().addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        getChartData().addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);

        clusterRefresher = PeakCompareGhostView.this::updateGhost;
        getHost().getCompoundTableController().getQuickFilter().addListener(clusterRefresher);
    }

    private void unbindListeners() {
        final OverlayLines lines = getModel();
        lines.removeStateListener(selectionListener);
        lines.getLines().removeChangeListener(compoundListener);
        lines.getCompoundSelection().removeSelectionListener(compoundEventListener);

        getChartData().removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        getChartData().removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);

        getHost().getCompoundTableController().getQuickFilter().removeListener(clusterRefresher);
    }

    @Override
    public Object computeExtra(Node node, Point2D pt0, Point2D pt1, Object extra) {
        // While dragging after a commit, the line class is passed as the extra so the drag is
        // handled as a selection line drag.
        if (isDragging()) {
            return super.computeExtra(node, pt0, pt1, CompoundSelectionLine.class);
        }
        return super.computeExtra(node, pt0, pt1, extra);
    }

    // While the ghost is active, the ghost compound replaces the cached one
    @Override
    protected Compound adjustCompound(Compound fromCache) {
        if (ghostActive) {
            // updateGhost sets ghostCompound whenever ghostActive becomes true.
            assert ghostCompound != null;
            return ghostCompound;
        } else {
            return super.adjustCompound(fromCache);
        }
    }

    /**
     * Recomputes the ghost compound and restyles the line when anything about the ghost changed.
     */
    private void updateGhost() {
        final OverlayLines model = getHost().getOverlayLines();

        final ChannelMap concentrations = model.getChannelMap();
        final CompoundId id = getCompoundId();
        final Compound fromCache = (id == null ? null : model.getCompoundSelection().getCompound(id));

        final boolean ghostActive;
        final Concentration ghostConc;
        final Compound ghostCompound;
        final Map ghostMap;

        // The ghost exists only while the selected, loaded compound has an unknown concentration.
        if (id != null && concentrations != null && fromCache != null
            && concentrations.getConcentration(id).isUnknown()) {
            ghostActive = true;

            ghostConc = computeGhostConc();
            assert ghostConc != null && !ghostConc.isZero() : "bad ghostConc " + ghostConc;

            // The ghost is a copy so the cached compound keeps its real concentration and shifts.
            ghostCompound = new Compound(fromCache);
            ghostCompound.setConcentration(ghostConc);

            ghostMap = findGhostCompounds(ghostCompound);
            if (ghostMap != null) {
                for (Cluster cluster : (Set<Cluster>) ghostMap.keySet()) {
                    final bratenia.ccma.core.values.Cluster shift = (bratenia.ccma.core.values.Cluster) ghostMap.get(cluster);
                    ghostCompound.setShift(cluster.getIndex(), shift);
                }
            }

        } else {
            ghostActive = false;
            ghostConc = null;
            ghostCompound = null;
            ghostMap = null;
        }

        // State and style change only when something about the ghost differs, which avoids refresh
        // loops from the listeners that call this.
        final boolean requestRedraw = (ghostActive != this.ghostActive
            || !ObjectUtils.equal(ghostConc, this.ghostConc)
            || !ObjectUtils.equal(ghostCompound, this.ghostCompound)
            || !ObjectUtils.equal(ghostMap, this.ghostMap));
        if (requestRedraw) {
            this.ghostActive = ghostActive;
            this.ghostConc = ghostConc;
            this.ghostCompound = ghostCompound;
            this.ghostMap = ghostMap;

            if (ghostActive) {
                setEmphasis(StyledShapeOverlay.Emphasis.LIGHT_ALPHA);
                setStyleFlags(new StyledShapeOverlay.StyleFlag[]{StyledShapeOverlay.StyleFlag.DASHED, StyledShapeOverlay.StyleFlag.ALPHA});
            } else {
                setEmphasis(StyledShapeOverlay.Emphasis.HEAVY_ALPHA);
                setStyleFlags(new StyledShapeOverlay.StyleFlag[]{});
            }

            requestRefresh();
        }
    }

    /**
     * Returns the concentration for the ghost of the selected compound, chosen from how the graph is zoomed, or
     * {@link #UNIT_ZOOM} if the compound isn't loaded.
     *
     * @return The concentration to be given to the ghost
     */
    private Concentration computeGhostConc() {
        final ProfilerView profiler = getHost().getProfilerView();
        final OverlayLines model = getHost().getOverlayLines();
        final SpectralAxis ax = model.getSpectrum();
        final CompoundId id = getCompoundId();

        final Compound source = (id == null ? null : model.getCompoundSelection().getCompound(id));

        if (null != source) {
            final Compound copy = new Compound(source);
            // Heights are measured at concentration 1, so the returned scale factor is itself the
            // concentration needed.
            copy.setConcentration(Concentration.of(1.0));

            final Concentration ghostConcentration;
            final Rectangle2D viewport = profiler.getZoomViewport();
            final Range chartRange = new Range(viewport.getMinX(), viewport.getMinX() + viewport.getWidth());

            final ZoomMode mode;
            if (profiler.getZoomController().isFullZoom()) {
                mode = ZoomMode.FULLZOOM;
            } else if (viewport.getMaxY() <= 0.0) {
                mode = ZoomMode.FULLZOOM;
            } else if (isGhostVisible(chartRange, copy, ax)) {
                mode = ZoomMode.ZOOMEDIN;
            } else {
                mode = ZoomMode.HIDDEN;
            }
            ghostConcentration = computeGhostZoom(copy, mode);

            return ghostConcentration;
        } else {
            return UNIT_ZOOM;
        }
    }

    /**
     * Computes a ghost concentration appropriate for the passed compound.
     *
     * @param compound The compound to compute for
     * @param mode How the graph is zoomed
     * @return The ghost concentration
     */
    private Concentration computeGhostZoom(Compound compound, ZoomMode mode) {
        Preconditions.checkNotNull(compound);
        final ProfilerApplication application = getHost();
        final ProfilerView profiler = application.getProfilerView();
        final OverlayLines model = application.getOverlayLines();
        final SpectralAxis ax = model.getSpectrum();

        final Rectangle2D bounds;
        if (mode == ZoomMode.ZOOMEDIN) {
            bounds = profiler.getZoomViewport();
        } else {
            bounds = profiler.getFullBounds();
        }
        final Range range = new Range(bounds.getMinX(), bounds.getMinX() + bounds.getWidth());

        // Height here is the largest extremum in the range at unit concentration.
        final double maximumGhostHeight; // -1 if nothing is visible in the range
        if (isGhostVisible(range, compound, ax)) {
            final CompoundSelectionShape compoundSet = new CompoundSelectionShape(compound, null, application);
            final double minX = range.getLower();
            final double maxX = range.getUpper();
            final double arr[] = new double[2];
            final double xy[] = new double[2];
            compoundSet.computeExtrema(minX, maxX, arr, xy);
            maximumGhostHeight = Math.max(xy[0], xy[1]);
        } else {
            maximumGhostHeight = -1.0;
        }

        final double rv;
        if (maximumGhostHeight > 0.0) {
            final double logicalBoundsHeight = bounds.getHeight();
            // Example: ZOOMEDIN with bounds height 100 and min Y 20 targets 70 + 20 = 90; a peak
            // of height 30 then gives concentration 3.
            final double target = mode.getFraction() * logicalBoundsHeight;
            double viewport = target;
            if (mode == ZoomMode.ZOOMEDIN) {
                viewport += bounds.getMinY();
                // When adding the offset leaves no positive height, the offset is undone so only
                // the fraction of the height remains.
                if (viewport <= 0) {
                    viewport -= bounds.getMinY();
                }
            }

            if (viewport <= 0) {
                // Avoid a non-positive height
                viewport = 1.0;
            }

            // Dividing the target height by the unit-concentration peak height gives the
            // concentration scale.
            rv = viewport / maximumGhostHeight;

            if (mode == ZoomMode.HIDDEN) {
                // Keep the ghost at least as large as the compound's known result
                final CompoundCache compoundCache = model.getCompoundSelection();
                final CompoundId id = getCompoundId();
                if (id != null) {
                    final Concentration result = compoundCache.getResult(id);
                    // Unknown or zero results are skipped, so the hidden-mode scale stands alone
                    // in that case.
                    if (!result.isUnknown() && !result.isZero()) {
                        return Concentration.of(Math.max(rv, result.getValue()));
                    }
                }
            }
        } else {
            // With no visible peak there is nothing to scale against, so concentration 1 is used.
            rv = UNIT_ZOOM.getValue();
        }

        return Concentration.of(rv);
    }

    /**
     * Checks whether any handle of the compound with a positive height lies inside the given range of points.
     *
     * @param ppmRange The visible range
     * @param d The compound
     * @param ax The spectrum
     * @return if the region overlaps
     */
    private boolean isGhostVisible(Range ppmRange, Compound d, SpectralAxis ax) {
        final int clusterCount = d.getClusterCount();
        for (int c = 0; c < clusterCount; ++c) {
            final int handleCount = ((ClusteredCompound) d).getHandleCount(c);
            for (int h = 0; h < handleCount; ++h) {
                final double pts = ax.convert(Unit.PPM, Unit.PTS, d.getPpm(c, h));
                // The range holds points, so each handle's ppm is converted before the test;
                // handles of zero or negative height do not count.
                if (ppmRange.contains(pts) && d.getHeight(c, h) > 0.0d) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the clusters to shift onto the quick filter's peak range, if any.
     *
     * @param compound The compound to check, given at the selected ghost concentration
     * @return A map of ghosted clusters to their shifts, or {@code null} if no clusters are to be ghosted
     */
    private Map findGhostCompounds(Compound compound) {
        Range edr = null;

        final FilterTerm quickFilter = getHost().getCompoundTableController().getQuickFilter().getTerm();
        if (quickFilter instanceof PeakRangeFilter) {
            Range bounds = ((PeakRangeFilter) quickFilter).getBounds();
            edr = (null == bounds) ? null : bounds;
        }

        final Range quickFilterRange = edr;
        final double pptLocation = (null == edr ? Double.NaN : edr.getCenter());

        // Clusters matching the quick filter, or the nearest one if none match, plus all clusters within their span
        final Set<Integer> clusters = new HashSet<>();
        if (quickFilterRange != null) {
            Iterators.addAll(clusters,
                compound.clusterIndices().mapToObj(Integer::valueOf)
                    .filter(index -> PhaseUtils.getPeakRange(compound, index).overlaps((Interval) quickFilterRange))
                    .iterator());

            // The fallback compares cluster centers with the filter's center, so it picks the
            // nearest cluster when none overlap.
            if (clusters.isEmpty() && compound.getClusterCount() > 0) {
                clusters.add(compound.clusterIndices().mapToObj(Integer::valueOf).min((o1, o2) -> {
                    final double go1 = compound.getCenter(o1.intValue());
                    final double go2 = compound.getCenter(o2.intValue());
                    final double d1 = Math.abs(go1 - pptLocation);
                    final double d2 = Math.abs(go2 - pptLocation);
                    return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
                }).get());
            }

            if (!clusters.isEmpty()) {
                // The span of the chosen clusters and the filter range pulls in every cluster
                // overlapping it, keeping neighbours shifted together.
                final Range superset = Range.span(clusters.stream()
                    .map(index -> PhaseUtils.getPeakRange(compound, index)).iterator()).union(quickFilterRange);
                Iterators.addAll(clusters,
                    compound.clusterIndices().mapToObj(Integer::valueOf)
                        .filter(index -> superset.overlaps((Interval) ((BaseSeries) compound)
                            .getRange(index.intValue(), true)))
                        .iterator());
            }
        }

        // Each cluster is shifted by the distance from their average center to the filter's center; zero shifts are
        // dropped
        Map rv = null;

        if (!clusters.isEmpty()) {
            final CompoundId id = compound.getId();
            // All chosen clusters get the same shift, moving their average center onto the
            // filter's center; for example centers 2.0 and 2.2 with filter center 2.5 give shift
            // 0.4 each.
            final double average = clusters.stream()
                .mapToDouble(index -> compound.getCenter(index.intValue())).average().orElse(pptLocation);
            final Map filtered = ImmutableMap.copyOf(Maps.filterValues(clusters.stream()
                    .collect(Collectors.toMap(index -> new Cluster(id, index),
                        index -> bratenia.ccma.core.values.Cluster.of(pptLocation - average))),
                shift -> !shift.isZero()));
            // Null rather than an empty map signals that only the concentration changes.
            rv = filtered.isEmpty() ? null : filtered;
        }

        return rv;
    }

    /**
     * Commits the ghost concentration and cluster shifts to the application as one command.
     */
    private void commitGhost() {
        if (ghostActive) {
            // Set before executing so the following mouse drag is handled as a line drag until
            // release.
            dragging = true;

            final ProfilerApplication owner = getHost();
            final CompoundId compound = getCompoundId();
            final ChannelMap channelMap = owner.getOverlayLines().getChannelMap();
            assert channelMap != null;

            final SetConcentrationCommand command = SetConcentrationCommand.create(owner, compound, ghostConc, true);

            ClusterShiftCommand clustersCommand;
            if (ghostMap == null || ghostMap.isEmpty()) {
                // Compound change
                clustersCommand = ClusterShiftCommand.create(owner, true);
            } else {
                // Individual clusters changed
                clustersCommand = ClusterShiftCommand.create(owner, ghostMap);
            }

            // Concentration and shifts are executed as one command so they are applied together.
            owner.execute(new CombinedCommand(owner, command, clustersCommand));

            // After the commit the concentration is known, so this clears the ghost and restores
            // the normal style.
            updateGhost();
        }
    }

    boolean isDragging() {
        return dragging;
    }

    /** Whether a drag of this line or of its clusters is in progress. */
    boolean isTracking() {
        return dragging || getLastSelectedIndex() >= 0;
    }

    /**
     * The compound this line draws for the given selected compound: the ghost compound while the
     * ghost is shown, else the selected compound itself.
     */
    Compound getDisplayedCompound(Compound selected) {
        return ghostActive && ghostCompound != null ? ghostCompound : selected;
    }

    /**
     * Same as {@link #getDisplayedCompound(Compound)} for the details of the selected compound,
     * which are the compound cache's entry for it.
     */
    Compound getDisplayedCompound(CompoundDetails selected) {
        return getDisplayedCompound((Compound) selected);
    }

    /** Same as {@link #getDisplayedCompound(CompoundDetails)}. */
    Compound ghostFor(CompoundDetails selected) {
        return getDisplayedCompound(selected);
    }
}
