/*
 * Draws the curve of the selected spin definitions of the selected spin system as a thick, heavy
 * path, and turns mouse input on it into selection commands and drags into center and scaling
 * adjustments. Store, line-cache and spin-system listeners drop the cached curve and clear
 * selectedPeak, which is the anchor used by shift-click range extension. Clicks reach
 * handleMouseClicked from this node's own handler and from SimulationLine, which forwards presses
 * and modified clicks. findPeakAt picks the spin definition whose center in ppm lies nearest to
 * the mouse. A still primary click on the simulator pane that hits no widget clears the selection,
 * or adds a spin definition at the clicked shift while adding mode is on.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FitFunction;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.SpinDefinitionContextMenu;
import bratenia.ccma.simulator.edit.commands.action.ClearSelectionCommand;
import bratenia.ccma.simulator.edit.commands.action.ExtendSelectionCommand;
import bratenia.ccma.simulator.edit.commands.action.SelectPeakCommand;
import bratenia.ccma.simulator.edit.commands.action.ToggleSelectionCommand;
import bratenia.ccma.j.b.a.undo.AddSpinDefinitionAction;
import bratenia.ccma.j.b.a.undo.AdjustCentersAndScalingFactorAction;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.LineId;
import bratenia.ccma.simulator.overlay.SpinsysListener;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Displays and manages the current simulated spin selection.
 */
final class SpindefSelectionLine extends ExtremaPathRenderer
{
    /**
     * The tool's store holds the spin system, selection and line cache; the tool executes every
     * command and provides the simulator pane.
     */
    private final SimulatorTool app;
    /**
     * A null value marks the curve as stale; it is cleared by requestRefresh and rebuilt in
     * getExtrema.
     */
    private Curve cachedNode = null;
    /**
     * This anchor is handed to ExtendSelectionCommand on shift-click; it is null whenever no
     * anchor is known, and many listeners reset it.
     */
    private PeakLocation selectedPeak = null;

    // Listeners
    private StateListener simulationListener;
    private SpinSystemListener peakListener;
    private SpinsysListener spectrumListener;
    /**
     * The click handler is added to this node, while the selection click handler is added to the
     * simulator pane; both are kept so disconnectListeners can remove them.
     */
    private DialogEventFilter clickHandler;
    private DialogEventFilter selectionClickHandler;


    /**
     * Instantiates a spin definition selection line.
     *
     * @param   tool            The simulator instance.
     *
     */
    SpindefSelectionLine(SimulatorTool tool)
    {
        super(tool, true);

        app = tool;

        setEmphasis(Emphasis.HEAVY_ALPHA);
        setFlags(StyleFlag.THICK);
        // SimulationLine and SpindefWidthTriangles find this line by looking up
        // "#spindef-selection-line", so the id must stay in step with those lookups.
        setId("spindef-selection-line");
        setLineId(LineId.SEL_LINE_ID);
        setEnabled(true);
        setContextMenu(new SpinDefinitionContextMenu(tool));

        connectListeners();
    }

    @Override
    public void reset()
    {
        // The listeners are detached before the menu and the base state are reset, so no late
        // event refreshes a line that is being torn down.
        disconnectListeners();

        setContextMenu(null);

        super.reset();
    }

    /**
     * Sets selected peak location
     *
     * This location is used for extending the selection on shift click
     *
     * @param peak The selected peak, or null
     */
    void setSelectedPeak(PeakLocation peak)
    {
        selectedPeak = peak;
    }

    /**
     * Adds listeners for internal updating.
     */
    private void connectListeners()
    {
        final OverlayLinesSettings settings = app.getStore();

        // Update display on relevant change
        simulationListener = change ->
        {
            // Each of the four registered change types invalidates the curve, because each can
            // change which peaks are drawn.
            if(change == GraphProperty.SPECTRUM
                    || change == ChangeType.SIMULATION
                    || change == ChangeType.SELECTED_SPINDEFS
                    || change == ChangeType.SELECTED_SPINSYS)
            {
                requestRefresh();
            }

            // A new simulation or a different selected system makes the anchor's indices refer to
            // other data, so the anchor is dropped.
            if(change == ChangeType.SIMULATION
                    || change == ChangeType.SELECTED_SPINSYS)
            {
                // Reset selected peak
                setSelectedPeak(null);
            }

            // Remove knowledge of selected peak if that peak is no longer selected
            if(change == ChangeType.SELECTED_SPINDEFS)
            {
                final Set<Integer> selectedDefs = settings.getSelectedSpinDefs();

                // Only the anchor's spin definition index is checked against the selected defs;
                // its spin system index is not compared here.
                if(selectedPeak != null && !selectedDefs.contains(selectedPeak.getPeak()))
                {
                    setSelectedPeak(null);
                }
            }
        };

        // The registered types match the types the listener tests, so no branch above is
        // unreachable.
        settings.addListener(simulationListener,
                GraphProperty.SPECTRUM,
                ChangeType.SIMULATION,
                ChangeType.SELECTED_SPINDEFS,
                ChangeType.SELECTED_SPINSYS);

        // Update display when spectrum line cache is updated
        spectrumListener = new SpinsysListener()
        {
            @Override
            public void onChange()
            {
               requestRefresh();
            }

            @Override
            public void onSpinChanged(int spin)
            {
                // Only changes to the selected spin system matter; for example, with system 2
                // selected, a change to spin 0 is ignored.
                if(spin == settings.getSelectedSpinSystem())
                {
                    requestRefresh();
                }
            }
        };

        settings.getLineCache().addListener(spectrumListener);

        // Adding or removing any peak or spin can shift the indices, so each of these events
        // clears the anchor rather than adjusting it.
        peakListener = new SpinSystemAdapter()
        {
            @Override
            public void onPeakAdded(int spin, int peak)
            {
                setSelectedPeak(null);
            }

            @Override
            public void onPeakRemoved(int spin, int peak)
            {
                setSelectedPeak(null);
            }

            @Override
            public void onSpinAdded(int spin)
            {
                setSelectedPeak(null);
            }

            @Override
            public void onSpinRemoved(int spin)
            {
                setSelectedPeak(null);
            }
        };

        // Add change listener
        settings.getBinding().addListener(peakListener);

        // Register click handler
        clickHandler = e ->
        {
            // Only clicks away from the curve are turned into selection here; clicks near the
            // curve are left to the base renderer.
            if(!isNearCurve(((MouseEvent) e).getX()))
            {
                handleMouseClicked((MouseEvent) e);
            }
        };

        addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);

        // Deselect on click off curve
        selectionClickHandler = e ->
        {
            // The selection is cleared only for a primary click that did not move since the press,
            // hit no widget and happened outside adding mode.
            if(((MouseEvent) e).isStillSincePress()
                    && ((MouseEvent) e).getButton() == MouseButton.PRIMARY
                    && getWidgetPane().widgetAt((MouseEvent) e, false) == null
                    && !app.getStore().isAddingMode())
            {
                settings.setSelectedSpinDefs(null);
                setSelectedPeak(null);
            }
            // In adding mode such a click adds a spin definition at its shift.
            else if(((MouseEvent) e).isStillSincePress() && ((MouseEvent) e).getButton() == MouseButton.PRIMARY
                    && settings.isAddingMode() && settings.getSpectralAxis() != null)
            {
                // The click x is converted to a visible point, then from points to ppm, and that
                // ppm value becomes the new spin definition's center.
                final double x = app.getSimulatorPane().toVisiblePoint(new Point2D(((MouseEvent) e).getX(), 0)).getX();
                app.execute(new AddSpinDefinitionAction(app, settings.getSpectralAxis().convertAxisUnit(Unit.PTS, Unit.PPM, x)));
            }
        };

        // This handler is added to the simulator pane rather than to this node, so it sees clicks
        // anywhere on the pane, including empty areas.
        app.getSimulatorPane().addEventHandler(MouseEvent.MOUSE_CLICKED, selectionClickHandler);
    }

    /**
     * Removes previously added listener cruft.
     */
    private void disconnectListeners()
    {
        final OverlayLinesSettings settings = app.getStore();
        settings.removeListener(simulationListener);
        settings.getLineCache().removeListener(spectrumListener);
        settings.getBinding().removeListener(peakListener);
        removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        app.getSimulatorPane().removeEventHandler(MouseEvent.MOUSE_CLICKED, selectionClickHandler);
    }

    // Overrides ExtremaPathRenderer.
    @Override
    public Curve getExtrema(Range xRange)
    {
        // The x range is ignored; one curve covering every selected peak is cached and returned
        // until the next refresh.
        if(cachedNode == null)
        {
            final OverlayLinesSettings settings = app.getStore();
            final SpectralAxis axis = settings.getSpectralAxis();
            final Simulation spinsys = settings.getSpinSystem();
            final LineCache cache = settings.getLineCache();
            final int selected = settings.getSelectedSpinSystem();

            assert axis != null;
            assert spinsys != null;
            // updateConditions rejects a missing simulation, spin system or spectrum through checkCondition,
            // so these hold whenever the line is drawn.
            assert selected >= 0;

            // Get selected PeakSet and the selected peak indices
            final PeakSet selSet = cache.getLine(selected);
            // The selected spin definition indices are mapped to the peak groups of the selected
            // spin system in its cached PeakSet.
            final int[] selectedPeakIndices = spinsys == null ? new int[0] : spinsys.getPeakIndices(selected, settings.getSelectedSpinDefs());

            if(selectedPeakIndices.length == 0)
            {
                // With no peak groups, an empty FitFunction is cached, so nothing is drawn but a
                // value is still returned.
                cachedNode = new FitFunction();
            }
            else
            {
                final double linewidth = spinsys.getScale(selected);
                final double siWidth = axis.getSiWidth();
                // The drawing width is the system's scale times the SI width; for example 1.5 ×
                // 0.2 gives 0.3.
                final double width = linewidth * siWidth;
                cachedNode = new FitFunction(selSet, selectedPeakIndices, width, getWidgetPane());
            }
        }

        return cachedNode;
    }

    @Override
    protected void updateConditions()
    {
        super.updateConditions();

        final OverlayLinesSettings settings = app.getStore();
        final Simulation sim = settings.getSpinSystem();
        final int ss = settings.getSelectedSpinSystem();
        final Set<Integer> sd = settings.getSelectedSpinDefs();

        // The four conditions match the asserts in getExtrema, plus an empty spin definition
        // selection, which would only draw an empty curve.
        checkCondition(sim == null, "no-simulation-loaded");
        checkCondition(ss < 0, "no-spinsystem-selected");
        checkCondition(sd.isEmpty(), "no-spindefs-selected");
        checkCondition(settings.getSpectralAxis() == null, "no-spectrum-available");
    }

    @Override
    protected void requestRefresh()
    {
        cachedNode = null;
        super.requestRefresh();
    }

    /**
     * The returned object comes back as extra on the next drag step: null on the first step starts
     * a new adjustment, and Boolean.TRUE afterwards makes later steps replace it.
     */
    @Override
    public Object computeExtra(Node child, Point2D start, Point2D end, Object extra)
    {
        // Convert to visible space
        final ZoomableView view = app.getSimulatorPane();
        // Both drag ends are converted to visible coordinates before
        // AdjustCentersAndScalingFactorAction uses them.
        start = view.toVisiblePoint(start);
        end = view.toVisiblePoint(end);

        final OverlayLinesSettings settings = app.getStore();
        final SpectralAxis axis = settings.getSpectralAxis();
        final Simulation simulation = settings.getSpinSystem();
        final int selected = settings.getSelectedSpinSystem();

        if(axis != null && simulation != null && selected >= 0 && settings.getSelectedSpinDefs().size() > 0)
        {
            // Perform new adjustment on first call, replace on next
            app.execute(AdjustCentersAndScalingFactorAction.fromDrag(app, start, end, extra == null));

            // Returning TRUE marks the drag as started; a null return when no spin definition is
            // selected means the next step starts a new adjustment.
            return Boolean.TRUE;
        }
        else
        {
            return null;
        }
    }

    /**
     * Dispatch method for all clicks
     *
     * @param event is the mouse click
     */
    protected void handleMouseClicked(MouseEvent event)
    {
        // Presses are accepted because SimulationLine forwards plain presses here, while clicks
        // come from this node's handler or from SimulationLine.
        assert event.getEventType() == MouseEvent.MOUSE_CLICKED
                || event.getEventType() == MouseEvent.MOUSE_PRESSED;

        boolean validClick = false;

        if(event.getButton() == MouseButton.PRIMARY)
        {
            // Validate the click: a press, or a click without movement since the press
            if(event.getEventType() == MouseEvent.MOUSE_PRESSED || event.isStillSincePress())
            {
                validClick = true;
            }
        }

        if(validClick)
        {
            // Check for peak under cursor
            final PeakLocation peak = findPeakAt(event.getX(), event.getY(), false);
            // Alt or meta clicks do nothing, and shift is tested first, so shift with shortcut
            // extends the selection rather than toggling it.
            if(peak != null && !event.isAltDown() && !event.isMetaDown())
            {
                if(event.isShiftDown())
                {
                    handleShiftClick(event, peak);
                }
                else if(event.isShortcutDown())
                {
                    handleToggleClick(event, peak);
                }
                else
                {
                    handleSelectClick(event, peak);
                }
            }
        }

    }

    /**
     * Finds hit peak
     *
     * @param x location of the click
     * @param y location of the click
     * @param excludeSelected True if the searched peak cannot be a selected spin def
     *
     * @return Covering peak, or null if none
     */
    protected PeakLocation findPeakAt(final double x, final double y, boolean excludeSelected)
    {
        // The mouse point is converted to visible coordinates first; only its x value is used
        // afterwards.
        final Point2D chartLocation = app.getSimulatorPane().toVisiblePoint(new Point2D(x, y));

        final OverlayLinesSettings settings = app.getStore();
        final SpectralAxis axis = settings.getSpectralAxis();
        final Simulation simulation = settings.getSpinSystem();
        int spin = -1;
        int peak = -1;

        if(simulation != null && axis != null)
        {
            final double siValue = axis.convertAxisUnit(Unit.PTS, Unit.PPM, chartLocation.getX());
            final int selectedSpinSystem = settings.getSelectedSpinSystem();
            final Set<Integer> selectedDefs = settings.getSelectedSpinDefs();

            // Only a strictly smaller distance replaces the best candidate, so on a tie the first
            // found wins; for example, centers 1.0 and 3.0 with a click at 2.0 pick 1.0.
            double min = Double.MAX_VALUE;

            for(int i = 0; i < simulation.getSystemCount(); ++i)
            {
                for(int j = 0; j < simulation.getSpinDefCount(i); ++j)
                {
                    // A candidate is skipped only when exclusion is on, it is in the selected spin
                    // system and its definition is selected.
                    if(!excludeSelected || i != selectedSpinSystem || !selectedDefs.contains(j))
                    {
                        final double distance = Math.abs(siValue - simulation.getCenterPpm(i, j));

                        if(distance < min)
                        {
                            spin = i;
                            peak = j;
                            min = distance;
                        }
                    }
                }
            }
        }

        // Return the location (null when no peak chosen)
        return (peak != -1 && spin != -1) ? new PeakLocation(spin, peak) : null;
    }

    /**
     * Handle a click that selects the peak, or clears the selection on a double click.
     *
     * @param   event           The mouse event to process.
     */
    private void handleSelectClick(MouseEvent event, PeakLocation peak)
    {
        Preconditions.checkArgument(event != null);
        Preconditions.checkArgument(peak != null);

        // One click selects the peak and two clear the selection; a third or later click changes
        // nothing but is still consumed.
        if(event.getClickCount() == 1)
        {
            app.execute(new SelectPeakCommand(app, peak));

            setSelectedPeak(peak);
        }
        else if (event.getClickCount() == 2)
        {
            // The anchor is not cleared here; the SELECTED_SPINDEFS listener drops it once its
            // index is no longer selected.
            app.execute(new ClearSelectionCommand(app));
        }

        event.consume();
    }

    /**
     * Handle a click that intends to toggle another peak in to the selection.
     *
     * @param   event           The mouse event to process.
     */
    private void handleToggleClick(MouseEvent event, PeakLocation peak)
    {
        Preconditions.checkArgument(event != null);
        Preconditions.checkArgument(peak != null);

        // The toggled peak becomes the new anchor, whether it was added to or removed from the
        // selection.
        app.execute(new ToggleSelectionCommand(app, peak));

        setSelectedPeak(peak);

        event.consume();
    }

    /**
     * Handle a shift click to extend the current selection
     *
     * @param   event           The mouse event to process.
     */
    private void handleShiftClick(MouseEvent event, PeakLocation peak)
    {
        Preconditions.checkArgument(peak != null);
        Preconditions.checkArgument(event != null);

        // The current anchor, possibly null, is passed as the range start; it is set only when
        // missing, so repeated shift-clicks all extend from the same anchor.
        app.execute(new ExtendSelectionCommand(app, selectedPeak, peak));

        if(selectedPeak == null)
        {
            setSelectedPeak(peak);
        }

        event.consume();
    }
}
