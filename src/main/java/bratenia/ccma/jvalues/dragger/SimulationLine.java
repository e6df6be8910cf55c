/*
 * Draws the summed simulated line of every spin system as a lightly emphasized path and offers a
 * context menu for selecting the spin definition under the mouse. The curve is built lazily in
 * getExtrema from the store's line cache and spin system, and the store and line-cache listeners
 * drop that cache whenever the simulation, spectrum or any cached line changes. Mouse presses and
 * clicks away from the curve are handed to the spindef selection line, found by its id in the same
 * widget pane, so that line must be present there. reset detaches the menu and listeners before
 * the base reset.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FitFunction;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.PeakLocation;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.ui.widget.WidgetClicks;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.edit.commands.action.SelectPeakCommand;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.LineId;
import bratenia.ccma.simulator.overlay.SpinsysListener;
import bratenia.utils.range.Range;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;

/**
 * Displays the simulated line of all spin systems.
 */
final class SimulationLine extends ExtremaPathRenderer
{
    /**
     * The tool's store supplies the spin system, spectral axis, line cache and listener
     * registration, and the tool executes every selection command.
     */
    private final SimulatorTool app;

    /**
     * A null value means the curve is stale; requestRefresh sets it and getExtrema rebuilds it on
     * its next call.
     */
    private Curve cachedNode = null;

    // Listeners
    private StateListener simulationListener;
    /**
     * Both listener instances are kept in fields so disconnectListeners can remove exactly the
     * objects that were added.
     */
    private SpinsysListener spectrumListener;

    /**
     * Constructor
     *
     * @param   tool            The simulator instance.
     *
     */
    SimulationLine(SimulatorTool tool)
    {
        super(tool, true);

        app = tool;

        setEmphasis(Emphasis.LIGHT_ALPHA);
        setLineId(LineId.SIM_LINE_ID);
        setKey(LineId.SIM_LINE_ID); // the key the difference line finds its subtractor by
        // The menu only lists spin definitions that are not already selected, because
        // updateVisibility passes true as excludeSelected.
        setContextMenu(new SelectDefMenu());

        // Listeners are connected last, after the tool field and the line identity are set,
        // because the handlers read app.
        connectListeners();
    }

    @Override
    public void reset()
    {
        // The menu is removed and the listeners detached before super.reset, so no store change or
        // mouse event reaches this line while it is torn down.
        setContextMenu(null);
        disconnectListeners();
        super.reset();
    }

    /**
     * Adds listeners for internal updating.
     */
    private void connectListeners()
    {
        // Update display when the root changes
        simulationListener = change -> requestRefresh();
        final OverlayLinesSettings settings = app.getStore();

        // Only SPECTRUM and SIMULATION changes are watched, because the summed line does not
        // depend on which spin system or spin definitions are selected.
        settings.addListener(simulationListener,
                GraphProperty.SPECTRUM,
                ChangeType.SIMULATION);

        // Update display when spectrum line cache is updated or change to selected spinsystem
        spectrumListener = new SpinsysListener()
        {
            @Override
            public void onChange()
            {
               // Any line-cache change invalidates the whole curve, since every spin system
               // contributes to the sum.
               requestRefresh();
            }

            @Override
            public void onSpinChanged(int spin)
            {
                // Unlike the selection line, a change to any single spin refreshes, because that
                // spin's line is part of the sum.
                requestRefresh();
            }
        };

        settings.getLineCache().addListener(spectrumListener);

        // A plain primary press away from the curve is handled by the selection line on the press
        // itself, then forwarded to it through WidgetClicks.dispatch.
        setOnMousePressed(event ->
        {
            // Pass the press to the selection line, then forward it to the line
            if(event.getButton() == MouseButton.PRIMARY && !isNearCurve(event.getX())
                    && !event.isShiftDown() && !event.isShortcutDown() && !event.isAltDown())
            {
                // The lookup asserts that the selection line exists, so this handler assumes that
                // line was added to the same pane.
                final SpindefSelectionLine line = getSelectionLine();
                line.handleMouseClicked(event);
                WidgetClicks.dispatch(event, this, line);
            }
        });

        setOnMouseClicked(event ->
        {
            // Clicks with modifiers are forwarded, so shift and shortcut selection work on
            // this curve; a plain click was handled on its press, so it is only consumed here.
            if(event.getButton() == MouseButton.PRIMARY && !isNearCurve(event.getX()))
            {
                final SpindefSelectionLine line = getSelectionLine();
                if(event.isShiftDown() || event.isShortcutDown() || event.isAltDown())
                {
                    line.handleMouseClicked(event);
                }
                else
                {
                    event.consume();
                }
            }
        });
    }

    /**
     * Removes previously added listener cruft.
     */
    private void disconnectListeners()
    {
        final OverlayLinesSettings settings = app.getStore();
        settings.removeListener(simulationListener);
        settings.getLineCache().removeListener(spectrumListener);

        // Clearing both handlers removes the press and click forwarding that connectListeners
        // installed.
        setOnMousePressed(null);
        setOnMouseClicked(null);
    }

    /**
     * Gets the spindef selection line owned by the pane.
     *
     * @return  The spindef selection line or null if none.
     */
    private SpindefSelectionLine getSelectionLine()
    {
        // The id matches the one SpindefSelectionLine sets on itself in its constructor; renaming
        // either side breaks this lookup.
        final SpindefSelectionLine line = (SpindefSelectionLine) getWidgetPane().lookup("#spindef-selection-line");

        assert line != null;

        return line;
    }

    @Override
    protected void updateConditions()
    {
        super.updateConditions();

        final OverlayLinesSettings settings = app.getStore();

        // These conditions keep the line from drawing without a spin system or spectral axis,
        // which the asserts in getExtrema rely on.
        checkCondition(settings.getSpinSystem() == null, "no-simulation-not-loaded");
        checkCondition(settings.getSpectralAxis() == null, "no-spectrum-available");
    }

    @Override
    protected void requestRefresh()
    {
        // The cache is cleared before the base refresh so the redraw calls getExtrema and builds a
        // new curve.
        cachedNode = null;
        super.requestRefresh();
    }

    // Overrides ExtremaPathRenderer.
    @Override
    public Curve getExtrema(Range xRange)
    {
        // xRange is not used; the full curve is built once and reused for every range until the
        // next refresh.
        if(cachedNode == null)
        {
            final OverlayLinesSettings settings = app.getStore();
            final SpectralAxis axis = settings.getSpectralAxis();
            final Simulation spinsys = settings.getSpinSystem();
            final LineCache cache = settings.getLineCache();
            // The loop count comes from the line cache, so getLine and getScale are read for the
            // same indices 0 to spins minus 1.
            final int spins = cache.getSpinCount();

            assert axis != null;
            assert spinsys != null;

            // The map is keyed by PeakSet, so if two indices return equal PeakSets the later put
            // replaces the earlier width.
            final Map<PeakSet, Double> sets = Maps.newHashMap();

            for(int i = 0; i < spins; ++i)
            {
                // Each spin system's width is its scale times the axis SI width; for example a
                // scale of 2.0 with an SI width of 0.5 gives 1.0.
                sets.put(cache.getLine(i), spinsys.getScale(i) * axis.getSiWidth());
            }

            cachedNode = new FitFunction(sets, getWidgetPane());
        }

        return cachedNode;
    }

    /**
     * ContextMenuBase for making spindef selections.
     */
    private final class SelectDefMenu extends ContextMenuBase
    {
        /**
         * Constructor
         */
        public SelectDefMenu()
        {
            // Add to the menu
            getItems().addAll(selectItem);

            // Select the chosen peak
            selectItem.setOnAction(event ->
            {
                // Retrieve the peak chosen from menu
                final PeakLocation peak = (PeakLocation) selectItem.getUserData();

                // After the select command runs, the peak is also stored on the selection line as
                // the anchor that a later shift-click extends from.
                app.execute(new SelectPeakCommand(app, peak));

                // Set the selected peak on the selection line
                getSelectionLine().setSelectedPeak(peak);

            });
        }

        @Override
        protected boolean updateVisibility(Node child)
        {
            final Simulation peak = app.getStore().getSpinSystem();
            final SpectrumPlotCanvas canvas = (SpectrumPlotCanvas) app.getSimulatorPane();
            // The mouse position is passed to findPeakAt unchanged, and findPeakAt converts it
            // with toVisiblePoint before mapping it to ppm.
            final Point2D pWorld = canvas.getMousePosition();
            final PeakLocation hit = getSelectionLine().findPeakAt(pWorld.getX(), pWorld.getY(), true);

            // Update menu item
            if(hit != null)
            {

                final ConcentrationFormat format = new ConcentrationFormat(Unit.PPM);
                // The label shows the hit spin definition's center in ppm, read from the current
                // spin system.
                final String position = format.format(peak.getCenterPpm(hit.getSpin(), hit.getPeak()));
                final String text = Messages.printf(Messages.frequencySimLinePopupMenuSelectDefMenuItemName$, position);

                selectItem.setText(text);
                selectItem.setUserData(hit);
            }
            else
            {
                // Clearing the user data keeps the menu action from acting on a peak from an
                // earlier popup.
                selectItem.setText("");
                selectItem.setUserData(null);
            }

            // Visibility follows the user data, so the item appears only when a peak was found,
            // and its state is what this method returns.
            selectItem.setVisible(selectItem.getUserData() != null);

            return selectItem.isVisible();
        }

        /**
         * Java runs field initializers before the constructor body, so selectItem already exists
         * when the constructor adds it and sets its action, even though it is declared last.
         */
        private final ActionItem selectItem = new ActionItem();
    }
}
