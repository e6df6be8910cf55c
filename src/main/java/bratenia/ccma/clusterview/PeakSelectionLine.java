package bratenia.ccma.clusterview;

import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.common.PhaseUtils.PeakWeightMap;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.PeakContextMenu;
import bratenia.ccma.customizer.commands.peak.adjust.PeakDragCommand;
import bratenia.ccma.customizer.commands.peak.select.ClearSelection;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.commands.peak.select.SelectClusterRange;
import bratenia.ccma.customizer.commands.peak.select.SelectPeak;
import bratenia.ccma.customizer.commands.peak.select.SelectPeakRange;
import bratenia.ccma.customizer.commands.peak.select.SelectWholeCluster;
import bratenia.ccma.customizer.commands.peak.toggle.ToggleCluster;
import bratenia.ccma.customizer.commands.peak.toggle.TogglePeak;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.LineId;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.SelectionMode2;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.SortedSet;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Line overlay marking the selected peaks. Clicks on the plot select peaks and
 * drags on the line move the selected peaks.
 */
final class PeakSelectionLine extends ExtremaPathRenderer
{
    /**
     * Owning plot; source of the customizer, widget pane and command execution for every handler
     * below.
     */
    private final MainWindow plot;

    /** Cached selection curve, rebuilt after invalidation. */
    private Curve shapeCache = null;

    /** Anchor peak for shift-click range selection. */
    private ClusterIndex selectedPeak = null;
   
    /** Invalidates shape cache when state changes. */
    private StateListener selectionListener;

    /** Invalidates shape cache when peak data changes. */
    private CompoundListener peakListener;

    /**
     * Handler for clicks on this line; kept so removeListeners can detach the same instance.
     */
    private DialogEventFilter clickHandler;
    /**
     * Handler on the overlay pane that clears the selection; kept so removeListeners can detach
     * it.
     */
    private DialogEventFilter backgroundClickHandler;

    PeakSelectionLine(MainWindow plot)
    {
        super(plot, true);
        this.plot = plot;

        setEmphasis(Emphasis.HEAVY_ALPHA);
        setFlags(new StyleFlag[] { StyleFlag.THICK });
        setId("peak-selection-line");
        setLineId(LineId.SEL_LINE_ID);
        setEnabled(true);

        // Context menu
        installContextMenu(new PeakContextMenu(plot, false));

        // Listeners are installed last, after the id, line id and context menu are set.
        installListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Listeners and handlers are detached before super.dispose so that no callback reaches
        // this line after disposal.
        removeListeners();
        installContextMenu((ContextMenu)null);
        super.dispose();
    }
    
    /**
     * Remembers the peak used as anchor for range selection.
     * @param peak anchor peak, or null to clear it
     */
    void setSelectedPeak(ClusterIndex peak)
    {
        // Unchanged anchors return early, so repeated selection events do no further work.
        if (ObjectUtils.equal(this.selectedPeak, peak))
            return;
        this.selectedPeak = peak;
    }

    /**
     * Installs listeners to track data set and selection changes.
     */
    private void installListeners()
    {
        // Track viewer and selection changes
        final OverlayLinesCustomizer customizer = plot.getCustomizer();
        selectionListener = c ->
        {
            // Only spectrum, compound and selected-peak changes alter the curve; a selection-mode
            // change updates the anchor but does not rebuild the shape.
            if (GraphProperty.SPECTRUM.equals(c)
                    || OverlayLinesCustomizer.ChangeType.COMPOUND.equals(c)
                    || OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS.equals(c))
                invalidate();
            
            // Read on every change type, including ones that never use it.
            Set<ClusterIndex> selected = customizer.getSelectedPeaks();

            if (OverlayLinesCustomizer.ChangeType.COMPOUND.equals(c))
            {
                // A new compound makes the old anchor meaningless, since its cluster and peak ids
                // refer to the previous compound.
                setSelectedPeak(null);
            }
            else if (OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS.equals(c))
            {
                final SelectionMode2 mode = customizer.getSelectionMode();

                // Peak selection
                if (selected.size() == 1 && mode == SelectionMode2.PEAK)
                {
                    // With exactly one peak selected in peak mode, that peak becomes the anchor; a
                    // multi-peak selection keeps the earlier anchor if it is still selected.
                    setSelectedPeak(Iterables.getFirst(selected, null));
                }
                else if (mode == SelectionMode2.CLUSTER)
                {
                    // Anchor on the first peak when all selected peaks share one cluster
                    boolean allSame = true;
                    // Holds the first peak seen, not the last; it stays null when nothing is
                    // selected, so an empty selection sets no anchor.
                    ClusterIndex lastseen = null;
                    for (ClusterIndex ci : selected)
                    {
                        int lastClusterId = ci.getClusterId();

                        if (lastseen == null)
                            lastseen = ci;
                        else if (lastseen.getClusterId() != lastClusterId)
                        {
                            allSame = false;
                            break;
                        }
                    }

                    // For example, peaks (3,0) and (3,2) anchor on (3,0), while (3,0) and (4,1)
                    // leave the anchor unchanged.
                    if (allSame && lastseen != null)
                        setSelectedPeak(lastseen);
                }

                // Clear the anchor if it is no longer selected
                if (selectedPeak != null && !selected.contains(selectedPeak))
                    setSelectedPeak(null);
            }
            // Clear the shift-selection anchor when the selection mode changes
            else if (OverlayLinesCustomizer.ChangeType.SELECTION_MODE.equals(c))
            {
                setSelectedPeak(null);
            }
        };

        customizer.addStateListener(selectionListener,
                GraphProperty.SPECTRUM,
                OverlayLinesCustomizer.ChangeType.COMPOUND,
                OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS,
                OverlayLinesCustomizer.ChangeType.SELECTION_MODE);

        // Track changes to peak data that affect the selection line.
        peakListener = new PeakDataAdapter()
        {
            @Override
            public void clusterRemoved(int clusterID, boolean largerSet)
            {
                // Checked against the selected clusters before the early return, so the curve is
                // rebuilt even when largerSet is true.
                if (plot.getCustomizer().getSelectedClusters().contains(clusterID))
                    invalidate();
                // When largerSet is true the anchor is kept, even if it belongs to the removed
                // cluster.
                if (largerSet)
                    return;
	                    
                // Clear the anchor if its cluster goes away
                if (selectedPeak != null && clusterID == selectedPeak.getClusterId())
                    setSelectedPeak(null);
            }

            @Override
            public void peakAdded(int clusterID, int peakID)
            {
                invalidateIfSelected(clusterID, peakID);
            }

            @Override
            public void peakRemoved(int clusterID, int peakID)
            {
                invalidateIfSelected(clusterID, peakID);
            }

            @Override
            public void peakChanged(int clusterID, int peakID, boolean c)
            {
                invalidateIfSelected(clusterID, peakID);
            }

            @Override
            public void peakShifted(int clusterID, int peakID)
            {
                invalidateIfSelected(clusterID, peakID);
            }

            private void invalidateIfSelected(int clusterID, int peakID)
            {
                // Only edits to peaks in the current selection change the curve; other peak edits
                // leave the cache valid.
                Set<ClusterIndex> selected = plot.getCustomizer().getSelectedPeaks();
                if (selected.contains(new ClusterIndex(clusterID, peakID)))
                    invalidate();
            }
           
        };
        customizer.getOverlay().addListener(false, peakListener);

        // Clicks on this line that are not near the curve select peaks.
        clickHandler = evt ->
        {
            MouseEvent mevt = (MouseEvent) evt;
            // Clicks near the curve are left to the drag handling, so a drag on the line does not
            // also change the selection.
            if (!isNearCurve(mevt.getX()))
            {
                handleMouseClick(mevt);
            }
        };
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        
        // A primary click without dragging on the empty background clears the selection.
        backgroundClickHandler = evt ->
        {
            MouseEvent mevt = (MouseEvent) evt;
            // Requiring isStillSincePress keeps the end of a drag from clearing the selection;
            // pickItem returning null means no overlay item is under the pointer.
            if (mevt.isStillSincePress() && mevt.getButton() == MouseButton.PRIMARY
                    && getOverlayPane().pickItem(mevt, false) == null)
            {
                plot.execute(new ClearSelection(plot));
            }
        };
        getOverlayPane().addEventHandler(MouseEvent.MOUSE_CLICKED, backgroundClickHandler);
    }
    
    /**
     * Removes listeners tracking widget and database changes.
     */
    private void removeListeners()
    {
        OverlayLinesCustomizer customizer = plot.getCustomizer();
        customizer.removeStateListener(selectionListener);
        customizer.getOverlay().removeListener(peakListener);

        // Click handler
        this.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        
        // Background click handler
        getOverlayPane().removeEventHandler(MouseEvent.MOUSE_CLICKED, backgroundClickHandler);

    }

    /** {@inheritDoc} */
    @Override
    protected void updateStateFlags()
    {
        super.updateStateFlags();
        
        final OverlayLinesCustomizer overlay = plot.getCustomizer();
        // A missing compound and an empty selection both count as nothing to draw.
        setStateFlag(overlay.getCompound() == null || overlay.getSelectedPeaks().isEmpty(), "peaks-not-selected");
        setStateFlag(overlay.getSpectralAxis() == null, "no-spectrum-available");
    }

    /** {@inheritDoc} */
    @Override
    protected void invalidate()
    {
        // The cache is dropped before super.invalidate, so any redraw it triggers rebuilds the
        // shape from the current selection.
        shapeCache = null;
        super.invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public Curve getExtrema(Range extent)
    {
        // The extent is not used; the same cached curve is returned for every range until the next
        // invalidate.
        if (shapeCache == null)
        {
            OverlayLinesCustomizer overlay = plot.getCustomizer();
            Compound compound = overlay.getCompound();
            SortedSet<ClusterIndex> selected = overlay.getSelectedPeaks();
            shapeCache = new CompoundSelectionShape(compound, selected, getRenderContext());
        }

        return shapeCache;
    }

    /**
     * Tracks dragging of the selected peaks.
     */
    @Override
    public Object computeExtra(Node overlay, final Point2D down, final Point2D curLoc, Object prevExtra)
    {
        // Both points are converted to the pane's point units before they reach the drag command.
        WidgetPane pane = plot.getWidgetPane();
        Point2D downPixels = pane.toPoints(down);
        Point2D curLocPixels = pane.toPoints(curLoc);
        PeakWeightMap currentWeightMap = null;
	    final OverlayLinesCustomizer customizer = plot.getCustomizer();
	    final SpectralAxis spectralAxis = customizer.getSpectralAxis();
	    final Compound compound = customizer.getCompound();
	    final Set<ClusterIndex> selectedPeaks = customizer.getSelectedPeaks();

        // Returning null here means the next call sees a null prevExtra and starts a fresh drag.
        if (spectralAxis == null || compound == null || selectedPeaks.isEmpty())
            return currentWeightMap;
           
        // The first call of a drag has no previous value, so the weights are normalized once;
        // later calls reuse the same map, keeping every step of one drag on the same weights.
        final boolean reset = prevExtra == null;
        if (reset)
        {
            currentWeightMap = PhaseUtils.normalizedWeights(compound, selectedPeaks);
        }
        else
        {
            currentWeightMap = (PeakWeightMap) prevExtra;
        }

        // A command runs on every drag update; reset tells it whether this is the first step of
        // the drag.
        plot.execute(PeakDragCommand.create(plot, currentWeightMap, downPixels, curLocPixels, reset));

        return currentWeightMap;
    }
    
    /**
     * Handles a primary-button click that was not handled by the line segment
     * or drag selector controls.  Finds the peak nearest the mouse click, then
     * runs a selection command depending on which modifier keys were down.
     *
     * @param event click event
     */
    protected void handleMouseClick(MouseEvent event)
    {
        // Only click or press events may reach this method.
        assert(event.getEventType() == MouseEvent.MOUSE_CLICKED
                || event.getEventType() == MouseEvent.MOUSE_PRESSED);
        
        // A click after the pointer moved is a drag, not a selection, so it is ignored; a press
        // counts at once.
        boolean singlePrimary = event.getButton() == MouseButton.PRIMARY &&
                 (event.getEventType() == MouseEvent.MOUSE_PRESSED ||
                  event.isStillSincePress());
        if (!singlePrimary)
            return;
        
        final OverlayLinesCustomizer overlay = plot.getCustomizer();
        final WidgetPane pane = plot.getWidgetPane();
        // Only the x coordinate matters; it is converted to points and then to ppm.
        double xpos = pane.toPoints(new Point2D(event.getX(), event.getY())).getX();
        final SpectralAxis spectralAxis = overlay.getSpectralAxis();
        final Compound compound = overlay.getCompound();
        if (spectralAxis == null || compound == null)
            return;
        
        // Find nearest peak
        double xppm = spectralAxis.convert(Unit.PTS, Unit.PPM, xpos);
        // With Double.MAX_VALUE as the distance limit, any peak is accepted however far away; null
        // is returned only when no peak is found.
        final ClusterIndex nearestPeak = PhaseUtils.findNearestPeak(compound, xppm, Double.MAX_VALUE, null);
        if (nearestPeak == null)
            return;
        
        // Ignore keys we don't recognize
        if (event.isAltDown() || event.isMetaDown())
            return;
        
        // Shift takes priority over the shortcut key when both are held.
        if (event.isShiftDown())
            handleShiftClick(event, nearestPeak);           
        else if (event.isShortcutDown())
            handleShortcutClick(event, nearestPeak);
        else
            handlePeakClick(event, nearestPeak);        
    }

    /**
     * Handles mouse click event with nothing held down.
     *
     * @param event mouse click event
     * @param nearestPeak Nearest peak to coordinates of event
     */
    private void handlePeakClick(MouseEvent event, final ClusterIndex nearestPeak)
    {
        // Click counts above 3 select nothing but still consume the event.
        Preconditions.checkArgument(event != null && nearestPeak != null);

        final OverlayLinesCustomizer overlay = plot.getCustomizer();
        SelectionMode2 selectionMode = overlay.getSelectionMode();
        final int nearestCluster = nearestPeak.getClusterId();

        if (event.getClickCount() == 1)
        {
            if (selectionMode == SelectionMode2.CLUSTER)
            {
                // When in cluster mode select all peaks within the same cluster
                plot.execute(new ClusterApplier(plot, nearestCluster));
                setSelectedPeak(nearestPeak);
            }
            else
            {
                // Both subsets are cleared before a single-peak selection, so the selection is not
                // limited to an earlier subset.
                overlay.setPeakSubset((Set) null);
                overlay.setClusterSubset((Set) null);
                plot.execute(new SelectPeak(plot, nearestPeak));
                setSelectedPeak(nearestPeak);
            }
        }
        else if (event.getClickCount() == 2)
        {
            // Double-click widens the selection one level: in peak mode it selects the whole
            // cluster of the clicked peak.
            if (selectionMode == SelectionMode2.CLUSTER)
            {
                // Select entire cluster
                plot.execute(new SelectWholeCluster(plot));
            }
            else
            {
                plot.execute(new ClusterApplier(plot, nearestCluster));
            }
        }
        else if (event.getClickCount() == 3)
        {
            // Triple-click selects the whole cluster in either mode.
            SelectWholeCluster selectWholeCluster = new SelectWholeCluster(plot);
            plot.execute(selectWholeCluster);
        }
        
        // Consumed so the click does not pass on to other handlers after selecting.
        event.consume();
    }

    /**
     * Handles mouse click event with the shortcut key pressed.
     *
     * @param event mouse click event
     * @param nearestPeak Nearest peak to coordinates of event
     */
    private void handleShortcutClick(final MouseEvent event, final ClusterIndex nearestPeak)
    {
        // Toggling moves the anchor to the clicked peak even when the toggle deselects it; the
        // next SELECTED_PEAKS_CS change then clears an anchor that is no longer selected.
        Preconditions.checkArgument(event != null && nearestPeak != null);

        SelectionMode2 selectionMode = plot.getCustomizer().getSelectionMode();
        final int nearestCluster = nearestPeak.getClusterId();

        if (selectionMode == SelectionMode2.CLUSTER)
        {
            // When in cluster mode toggle the whole cluster
            plot.execute(new ToggleCluster(plot, nearestCluster));
            setSelectedPeak(nearestPeak);
        }
        else
        {
            // Just toggle peaks
            plot.execute(new TogglePeak(plot, nearestPeak));
            setSelectedPeak(nearestPeak);
        }
        event.consume();
    }

    /**
     * Handles mouse click event with SHIFT pressed.
     *
     * @param event mouse click event
     * @param nearestPeak Nearest peak to coordinates of event
     */
    private void handleShiftClick(final MouseEvent event, final ClusterIndex nearestPeak)
    {
        Preconditions.checkArgument(event != null && nearestPeak != null);

        final SelectionMode2 selectionMode = plot.getCustomizer().getSelectionMode();
        final int nearestCluster = nearestPeak.getClusterId();

        if (selectionMode == SelectionMode2.CLUSTER)
        {
            // When in cluster mode select all peaks within the same cluster
            if (selectedPeak != null)
            {
                // The anchor stays fixed, so repeated shift-clicks all extend from the same
                // starting cluster.
                plot.execute(new SelectClusterRange(plot, selectedPeak.getClusterId(), nearestCluster));
            }
            else
            {
                plot.execute(new ClusterApplier(plot, nearestCluster));
                setSelectedPeak(nearestPeak);
            }
        }
        else
        {
            // This will add all peaks from the first peak to the peak
            // that was clicked to the selected peaks
            if (selectedPeak != null)
            {
                // The range runs from the anchor to the clicked peak; the anchor itself does not
                // move.
                plot.execute(new SelectPeakRange(plot,selectedPeak,nearestPeak));
            }
            else
            {
                // Without an anchor, a shift-click behaves like a plain click and sets the anchor.
                plot.execute(new SelectPeak(plot, nearestPeak));
                setSelectedPeak(nearestPeak);
            }
        }

        event.consume();
    }
}
