/*
 * Draws markers over the spectrum for the one selected compound: one horizontal marker per
 * cluster, sized around that cluster's peaks, and one vertical marker for the whole compound.
 * Dragging a marker becomes an application action: a horizontal drag shifts the selected or
 * hovered clusters, and a vertical drag changes the compound's concentration. Listeners on the
 * overlay-line model, the compound selection, the line model and the compound table each ask for a
 * refresh. Each refresh rebuilds the marker rectangles in onRefresh, then styles each marker in
 * validateMarker. The listeners are added in the constructor, and dispose removes the same
 * instances.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.core.graph.view.data.SpectrumSegment;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.Palette;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.profiler.cache.edit.action.ClusterDrag;
import bratenia.ccma.profiler.cache.command.drag.DragDelta;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseEvent;

import static com.google.common.collect.Iterables.getOnlyElement;
import static java.lang.Math.max;
import static javafx.geometry.Orientation.HORIZONTAL;
import static javafx.geometry.Orientation.VERTICAL;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;

/**
 * Marker pane over the spectrum that draws one horizontal marker per cluster of the single
 * selected compound and one vertical marker for the compound, and turns marker drags into cluster
 * shifts and compound concentration changes.
 */
final class ClusterAxisTriangles extends MarkerPane
{
    /**
     * Application context that supplies the overlay-line model, the drag tracker, the views and
     * the place where drag actions are performed.
     */
    private final ProfilerApplication context;
    
    /**
     * Cached selection-line view found on the spectrum by getSelectionLine; dispose sets it back
     * to null.
     */
    private PeakCompareGhostView selectionLine = null;
    
    /**
     * Each listener is kept in a field so that removeHandlers can unregister the exact instance
     * that installHandlers registered.
     */
    private StateListener compoundListener = null;
    private ChangeListener2 peakListener = null;
    private SelectionObserver selectionListener = null;
    private QuickFilterListener onChange;
    private DialogEventFilter mouseFilter;

    ClusterAxisTriangles(ProfilerApplication context)
    {
        super(context);
        this.context = context;

        setLineId(OverlayLines.LineId.SEL_LINE_ID);

        setId("cluster-axis-triangles");

        CompoundsMenu menu = new CompoundsMenu(context);
        setContextMenu(menu);

        // Listeners are installed last, after the line id and context menu are set; dispose is the
        // only place that removes them.
        installHandlers();
    }

    @Override
    public void dispose()
    {
        // Listeners go first so that no refresh is requested while the menu and the cached view
        // are being torn down.
        removeHandlers();

        ((CompoundsMenu)getContextMenu()).dispose();
        setContextMenu(null);
        selectionLine = null;
        super.dispose();
    }

    private void installHandlers()
    {
        final OverlayLines overlayLines = context.getOverlayLines();

        // Any of the listed model changes only asks for a refresh; the markers are rebuilt as a
        // whole in onRefresh rather than patched.
        compoundListener = change -> requestRefresh();
        overlayLines.addStateListener(compoundListener, GraphState.GraphProperty.SPECTRUM, OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR,
                                   OverlayLines.ChangeEvent.HOVERED_CLUSTER, OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR,
                                   CnxDocumentBase.ChangeKind.METAPROFILE);

        selectionListener = new SelectionListener()
        {
            @Override
            public void compoundChanged(CompoundId compound, boolean extend)
            {
                // A selection event for any compound other than the single selected one cannot
                // change the markers, so it is ignored.
                if (compound != null && ObjectUtils.equal(compound, overlayLines.getSingleCompound()))
                {
                    requestRefresh();
                }
            }
        };
        overlayLines.getCompoundSelection().addObserver(selectionListener);

        peakListener = new ModelListener()
        {
            @Override
            public void concentrationChanged(CompoundId compound, Concentration oldSelectionInfo,
                          Concentration newSelectionInfo, boolean wasProportional)
            {
                if (compound != null && ObjectUtils.equal(compound, overlayLines.getSingleCompound()))
                {
                    requestRefresh();
                }
            }

            @Override
            public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldValues,
                          bratenia.ccma.core.values.Cluster newValues, boolean userShifted)
            {
                CompoundId compound = cluster.getCompound();
                if (compound != null && ObjectUtils.equal(compound, overlayLines.getSingleCompound()))
                {
                    requestRefresh();
                }
            }
        };
        overlayLines.getLines().addListener(false, peakListener);

        onChange = this::requestRefresh;
        context.getCompoundTableController().getStateModel().addListener(onChange);

        // Runs for press and release only, since it is registered for just those two event types,
        // so the else branch always sees a release. It acts only for peak-based compounds: a press
        // limits dragging to the x range the spectrum currently shows, and the release lifts that
        // limit again.
        mouseFilter = eventArg -> {
            MouseEvent event = (MouseEvent)eventArg;
            Compound compound = context.getOverlayLines().getSelectedCompoundDetails();
            final boolean isPeakBased = compound == null ? false : compound.getAnalysisMethod() == AnalysisMethod.PEAK_BASED;
            if (isPeakBased)
            {
                if (event.getEventType() == MOUSE_PRESSED)
                {
                    Rectangle2D visRect = getSpectrum().getVisibleBounds();
                    Range dragRange = new Range(visRect.getMinX(), visRect.getMaxX());
                    context.getDragTracker().setDragRange(dragRange);
                }
                else
                {
                    assert event.getEventType() == MOUSE_RELEASED;
                    context.getDragTracker().setDragRange(null);
                }
            }
        };
        addEventFilter(MOUSE_PRESSED, mouseFilter);
        addEventFilter(MOUSE_RELEASED, mouseFilter);
    }

    /**
     * Must mirror installHandlers: each listener registered there is removed here through the same
     * field.
     */
    private void removeHandlers()
    {
        OverlayLines overlayLines = context.getOverlayLines();

        overlayLines.removeStateListener(compoundListener);
        overlayLines.getCompoundSelection().removeObserver(selectionListener);
        overlayLines.getLines().removeListener(peakListener);
        
        context.getCompoundTableController().getStateModel().removeListener(onChange);

        removeEventFilter(MOUSE_PRESSED, mouseFilter);
        removeEventFilter(MOUSE_RELEASED, mouseFilter);
    }

    @Override
    protected void beforeRefresh()
    {
        super.beforeRefresh();

        // The style class is present exactly while there is no single selected compound and is
        // removed as soon as there is one.
        toggleStyleClass(context.getOverlayLines().getSingleCompound() == null, "no-single-compound-selected");
    }

    @Override
    protected Object moveMarker(Marker marker, double fromPix, double toPix, Object userData)
    {
        OverlayLines overlayLines = context.getOverlayLines();

        // Nothing moves unless exactly one compound is selected and its details are available;
        // Boolean.TRUE is returned either way.
        Set<CompoundId> selectedCompoundIds = overlayLines.getSelectedCompounds();
        Compound compound = overlayLines.getSelectedCompoundDetails();
        
        if (compound != null && selectedCompoundIds.size() == 1)
        {
            // When userData is null and the selection line is not tracking, the drag is created
            // with its update flag set.
            boolean update = userData == null && !getSelectionLine().isTracking();

            if (marker.getOrientation() == HORIZONTAL)
            {
                int peakIndex = marker.getIndex();
                assert(peakIndex < compound.getClusterCount());
                
                // The drag covers the selected clusters plus the hovered one, so hovering over an
                // unselected cluster is enough to drag it. The copy keeps the model's own set from
                // being changed when the hovered cluster is added.
                Set<Cluster> clusters = new HashSet<>(overlayLines.getSelectedClusters());

                Cluster hovered = overlayLines.getHoveredCluster();
                if (hovered != null)
                {
                    clusters.add(hovered);
                }
    
                if (!clusters.isEmpty())
                {
                    // Only the x pixel matters for a cluster shift, so y is fixed at 0.
                    Point2D dragStart = new Point2D(fromPix, 0.0);
                    Point2D dragEnd = new Point2D(toPix, 0.0);

                    ClusterDrag drag = ClusterDrag.create(context, clusters, dragStart, dragEnd, update);
                    context.perform(drag);
                }
            }
            else
            {
                CompoundId compoundKey = getOnlyElement(selectedCompoundIds);
                // The vertical marker stands at the compound's height, so moving it from one
                // intensity to another scales the concentration by their ratio (NaN: no point of the line).
                final DragDelta shift = DragDelta.create(context, compoundKey, new Point2D(Double.NaN, fromPix), new Point2D(Double.NaN, toPix), update);
                context.perform(shift);
            }
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh()
    {
        OverlayLines overlayLines = context.getOverlayLines();
        
        // Without a spectral axis, a displayed compound or any peaks, both marker lists are
        // cleared in the else branch.
        SpectralAxis spectralAxis = overlayLines.getSpectralAxis();
        final Compound detailedCompound = getSelectionLine().getDisplayedCompound(overlayLines.getSelectedCompoundDetails());
        
        if (spectralAxis != null && detailedCompound != null && detailedCompound.getPeakCount() > 0)
        {
            Rectangle2D visRect = context.getProfilerView().getVisibleBounds();
            // The x domain runs from the left edge of the visible bounds to left edge plus width,
            // which is the same value as their maximum x.
            Range xDomainR = new Range(visRect.getMinX(), visRect.getMinX()+visRect.getWidth());

            SpectrumSegment spex = getSelectionLine().getSegment(xDomainR);
            
            final int numClusters = detailedCompound.getClusterCount();
            assert numClusters > 0;
            
            // One rectangle per cluster, in cluster order, so that rectangle i becomes horizontal
            // marker i and matches the cluster index used by moveMarker and validateMarker.
            final List<Rectangle2D> clusterRects= new ArrayList<>(numClusters);
            // Tallest rectangle among the selected clusters, or among all clusters when none is
            // selected. It sets the height of the compound's vertical marker.
            Rectangle2D curClusterRect = null;

            Set<Cluster> selectedClusters = overlayLines.getSelectedClusters();
            final CompoundId compoundKey = (CompoundId) getOnlyElement(overlayLines.getSelectedCompounds());
            
            double[] spexStartEnd = new double[2];
            double[] spexDomain = new double[2];
            
            for (int cluster = 0; cluster < numClusters; ++cluster)
            {
                int nCut = ((ClusteredCompound)detailedCompound).getClusterPeakCount(cluster);
                assert nCut > 0;
                
                // Scanning the cluster's peaks finds the leftmost and rightmost positions and
                // which peak holds each one. Those two peaks' line widths then set the padding.
                double startPos_pts = Double.POSITIVE_INFINITY;
                double endPos_pts = Double.NEGATIVE_INFINITY;
                ClusterIndex leftCutIndex = null;
                ClusterIndex rightCutIndex = null;
                
                for (int ndx = 0; ndx < nCut; ++ndx)
                {
                    double tau = detailedCompound.getPeakPosition(cluster, ndx);
                    // Positions are converted from ppm to points, so all extents below are in
                    // points.
                    double peakPos_pts = spectralAxis.convertAxisUnit(Unit.PPM, Unit.PTS, tau);
                    if (peakPos_pts < startPos_pts)
                    {
                        startPos_pts = peakPos_pts;
                        leftCutIndex = new ClusterIndex(cluster, ndx);
                    }
                    if (peakPos_pts > endPos_pts)
                    {
                        endPos_pts = peakPos_pts;
                        rightCutIndex = new ClusterIndex(cluster, ndx);
                    }
                }
                
                assert(!Double.isInfinite(startPos_pts));
                assert(!Double.isInfinite(endPos_pts));
                assert(leftCutIndex != null);
                assert(rightCutIndex != null);
                
                final double lwMaxPPM = detailedCompound.getLineWidth(leftCutIndex);
                final double rwMaxPPM = detailedCompound.getLineWidth(rightCutIndex);
                final double maxLineWidth = Math.max(lwMaxPPM, rwMaxPPM);
                // pad the cluster by one and a half of its widest line width on each side
                final double intervalPPM = 3.0*(maxLineWidth*spectralAxis.getHzWidth())/2.0;

                startPos_pts -= intervalPPM;
                endPos_pts += intervalPPM;

                // The two values computeExtents writes into spexDomain are reduced to the larger
                // one, which becomes the height of the rectangle from 0 up.
                spex.computeExtents(startPos_pts, endPos_pts, spexStartEnd, spexDomain);
                final double spexMax = max(spexDomain[0], spexDomain[1]);
                final double lineTop = spexMax;
                final double left = startPos_pts;
                final double width = endPos_pts-startPos_pts;

                final Rectangle2D rect = new Rectangle2D(left, 0.0, width, lineTop);
                // The rectangle is stored before the selection filter below, so every cluster
                // keeps its marker even when only some clusters are selected.
                clusterRects.add(rect);
                
                boolean hasSelectedCluster = selectedClusters.size() > 0;
                Cluster clusterKey = new Cluster(compoundKey, cluster);
                boolean isCurClusterSelected = selectedClusters.contains(clusterKey);
                if (hasSelectedCluster && !isCurClusterSelected)
                {
                    continue;
                }
                if (curClusterRect == null || rect.getMaxY() > curClusterRect.getMaxY())
                {
                    curClusterRect = rect;
                }
            }

            ObservableList<Rectangle2D> peakgroupTriangle = getMarkers(HORIZONTAL);
            peakgroupTriangle.setAll(clusterRects);

            // The compound marker spans the axis's whole point count horizontally and takes the y
            // range of the chosen cluster rectangle.
            Rectangle2D selectedCompoundRect = new Rectangle2D(0.0, curClusterRect.getMinY(),
                                                               spectralAxis.getPointCount(), curClusterRect.getHeight());

            ObservableList<Rectangle2D> compoundTriangle = getMarkers(VERTICAL);
            compoundTriangle.setAll(selectedCompoundRect);
        }
        else
        {
            getMarkers(HORIZONTAL).clear();
            getMarkers(VERTICAL).clear();
        }
        
        final ChannelMap channelMap = overlayLines.getChannelMap();
        CompoundId compound = overlayLines.getSingleCompound();
        // A compound whose channel entry is transparent draws its markers at 0.35 opacity, and at
        // full opacity otherwise.
        final boolean shouldBeTransparent = channelMap != null && compound != null && channelMap.getCompoundEntry(compound).isTransparent();
        final double opacity = shouldBeTransparent ? 0.35 : 1.0;
        setOpacity(opacity);

        // Called last so that the base class works from marker lists that are already updated.
        super.onRefresh();
    }

    @Override
    protected void validateMarker(Marker marker, int ndx)
    {
        super.validateMarker(marker, ndx);

        SpectrumPlotCanvas spex = getSpectrum();
        OverlayLines overlayLines = (OverlayLines)getState();

        final CompoundId compound = overlayLines.getSingleCompound();
        final ChannelMap channelMap = overlayLines.getChannelMap();
        final SpectralAxis axis = overlayLines.getSpectralAxis();
        final boolean hasPeakGroup = marker.getOrientation() == HORIZONTAL;
        // Without a channel map, an axis or a single compound, the marker keeps only what the base
        // validation set.
        if (channelMap == null || axis == null || compound == null)
        {
            return;
        }

        final Compound selectedCompound = overlayLines.getSelectedCompoundDetails();
        // This call also fills the selectionLine field that the highlight check below reads
        // directly, so it must stay ahead of that check.
        final Compound detailedCompound = getSelectionLine().getDisplayedCompound(selectedCompound);
        final boolean hasClusters = detailedCompound != selectedCompound;
        final Cluster groupingKey = new Cluster(compound, ndx);
        final Set<Cluster> selectedClusterIds = overlayLines.getSelectedClusters();
        // Horizontal markers get a pixel override when their cluster is selected, when it is
        // hovered, or when the selection line displays a compound other than the selected one.
        // Vertical markers never get one.
        final boolean isPeakSelected = hasPeakGroup && (selectedClusterIds.contains(groupingKey)
                                                        || hasClusters || groupingKey.equals(overlayLines.getHoveredCluster()));
        final boolean hasPixOverride = isPeakSelected;
        if (hasPixOverride)
        {
            final double dataSpecPeakPPM = selectedCompound.getClusterShift(ndx);
            // The marker's position is the cluster's shift minus the channel map's offset for that
            // cluster, converted from ppm to points and then to a full-view pixel, and rounded to
            // a whole pixel.
            double deltaPPM = dataSpecPeakPPM - channelMap.getClusterEntry(groupingKey).getOffset();
            double xPos_pts = axis.convertAxisUnit(Unit.PPM, Unit.PTS, deltaPPM);
            final double pixelPos = spex.toFull(xPos_pts, true);
            marker.setPixelOverride(Double.valueOf(Math.round(pixelPos)));
        }
        else
        {
            marker.setPixelOverride((Double)null);
        }

        final boolean isHighlighted;

        if (hasPeakGroup)
        {
            final boolean isCurrent = selectionLine.getCurrentCluster() == ndx;
            final boolean hasFocus = getFocusedMarker() == marker;
            final boolean elementIsSelected = overlayLines.isClusterSelected(groupingKey);
            isHighlighted = isCurrent || hasFocus || elementIsSelected;
        }
        else
        {
            // The compound marker is highlighted when as many clusters are selected as the
            // compound has, for example 3 of 3.
            isHighlighted = selectedCompound.getClusterCount() == selectedClusterIds.size();
        }
        
        marker.setHighlighted(isHighlighted);

        // A cluster marker takes the unassigned colour if either the selected or the displayed
        // compound reports unassigned peaks for that cluster. Otherwise null is passed.
        final boolean isUnassigned = hasPeakGroup && (selectedCompound.getUnassignedCount(ndx) != 0 || detailedCompound.getUnassignedCount(ndx) != 0);
        marker.setColor(isUnassigned ? Palette.UNASSIGNED : null);

        final boolean isOverlappingCompound = hasPeakGroup ? channelMap.getClusterEntry(groupingKey).isFitted()
                                                           : channelMap.getConcentration(compound).isFitted();
        // The connecting line is shown only for clusters or compounds whose value a fit found.
        marker.setLineVisible(isOverlappingCompound);
    }

    /**
     * Looks up the view with id compound-selection-line under the spectrum once and caches it. It
     * asserts that the lookup found it.
     */
    private PeakCompareGhostView getSelectionLine()
    {
        if (selectionLine == null)
        {
            selectionLine = (PeakCompareGhostView)getSpectrum().lookup("#compound-selection-line");
            assert selectionLine != null;
        }

        return selectionLine;
    }
}
