package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.chart.input.PanelBase;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.j.b.a.undo.AdjustWidthCommand;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.LineId;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Set;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Draws the bounds around the selected spin definition and provides the response to
 * resizing interaction.
 */
final class SpindefWidthTriangles extends PanelBase
{
    private final SimulatorTool app;

    // Listeners
    private StateListener simulationListener;

    /**
     * Instantiates a center/width control pane.
     *
     * @param   tool            The tool context.
     */
    SpindefWidthTriangles(SimulatorTool tool)
    {
        super(tool);

        app = tool;

        setLineId(LineId.SEL_LINE_ID);
        setId("spindef-width-triangles");

        connectListeners();
    }

    @Override
    public void teardown()
    {
        disconnectListeners();
        super.teardown();
    }

    /**
     * Adds listeners.
     */
    private void connectListeners()
    {
        // Set line as dependent
        final SpindefSelectionLine line = getSelectionLine();
        // The selection line must already be in the widget pane, since it is looked up by id.
        Preconditions.checkArgument(line != null);
        // Registered as a dependent of the selection line so its bounds follow changes to that
        // line.
        addDependent(line);

        // Update dimensions on certain changes
        simulationListener = change -> requestRefresh();

        // The bounds also depend on magnet frequency and adding mode, which updateConditions checks.
        app.getStore().addListener(simulationListener,
                ChangeType.SELECTED_SPINDEFS,
                ChangeType.SELECTED_SPINSYS,
                ChangeType.SIM_MAGNET_FREQ,
                ChangeType.ADDING_MODE_SS);
    }

    /**
     * Removes listeners.
     */
    private final void disconnectListeners()
    {
        // Remove dependencies
        removeDependent(getSelectionLine());

        app.getStore().removeListener(simulationListener);
    }

    @Override
    protected void updateConditions()
    {
        super.updateConditions();

        final OverlayLinesSettings settings = app.getStore();

        checkCondition(settings.getSpinSystem() == null, "no-simulation-loaded");
        // Width dragging is available only when exactly one spin definition of a selected spin
        // system is selected.
        checkCondition(settings.getSelectedSpinSystem() < 0
                || settings.getSelectedSpinDefs().size() != 1, "no-single-spindef-selected");
        checkCondition(settings.isAddingMode(), "adding-mode-active");
    }

    @Override
    protected Object onDragged(double start, double end, boolean slave, Object state)
    {
        // Convert x to visible px
        final ZoomableView view = app.getSimulatorPane();
        // Only x matters for a width drag, so y is NaN in the points handed to the command.
        start = view.toVisible(start, true);
        end = view.toVisible(end, true);

        // Wrap in points without a y coordinate
        final Point2D ptStart = new Point2D(start, Double.NaN);
        final Point2D ptEnd = new Point2D(end, Double.NaN);

        // A null state marks the first drag step; later steps replace that adjustment instead of
        // adding new ones.
        app.execute(AdjustWidthCommand.createForPoints(app, ptStart, ptEnd, slave, state == null));

        return Boolean.TRUE;
    }

    @Override
    protected void onRefresh()
    {
        final ZoomableView view = app.getSimulatorPane();
        final OverlayLinesSettings settings = app.getStore();
        final Simulation spinsys = settings.getSpinSystem();
        final int selectedSpinSystem = settings.getSelectedSpinSystem();
        final Set<Integer> selectedSpinDefs = settings.getSelectedSpinDefs();
        if (spinsys == null || selectedSpinSystem < 0 || selectedSpinDefs.size() != 1) return; // disabled by updateConditions
        // -1 is returned for an empty selection; updateConditions has already disabled the pane in that case.
        final int selectedSpinDef = Iterables.getFirst(selectedSpinDefs, -1);

        assert selectedSpinSystem >= 0 && selectedSpinDefs.size() == 1 && selectedSpinDef != -1;

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        double leftSliceWidth = 0.0;
        double rightSliceWidth = 0.0;

        // Find min/max corresponding to exterior selected peak extent times the slice width
        final PeakSet set = settings.getLineCache().getLine(selectedSpinSystem);
        final int[] groups = spinsys.getPeakIndices(selectedSpinSystem, new int[]{selectedSpinDef});

        for(final int group : groups)
        {
            // The group offset is used as the slice width that pads whichever edge that group
            // supplies.
            final double sliceWidth = set.getOffset(group);
            final int peakCount = set.getPeakCount(group);

            for(int l = 0; l < peakCount; ++l)
            {
                // Note: if an extreme location is hit twice, the first slice width is kept
                final double location = set.getPeakPosition(group, l);

                if(location < min)
                {
                    min = location;
                    leftSliceWidth = sliceWidth;
                }

                if(location > max)
                {
                    max = location;
                    rightSliceWidth = sliceWidth;
                }
            }
        }

        // Use tightest margins for all peaks, wrap left/right edges in that band
        if(min > max)
        {
            // No peaks to work with
            setBounds(null);
        }
        else
        {
            final double paddedMin = min - leftSliceWidth * 1.0;
            final double paddedMax = max + rightSliceWidth * 1.0;

            // Fit path function over the peak range and take the max
            final Curve fit = getSelectionLine().getExtrema(null);
            final double extrema[] = new double[2];
            final double upperExtrema[] = new double[2];
            // The fit is sampled over the unpadded peak range, so the height reflects the peaks
            // only.
            fit.fillExtrema(min, max, extrema, upperExtrema);

            final double max1 = Math.max(upperExtrema[0], upperExtrema[1]);

            // Create edge boundaries
            double left = view.toFull(paddedMin, true);
            double right = view.toFull(paddedMax, true);

            // Edges are widened by two thin strokes in full space so the triangles sit outside the
            // drawn curve.
            left = view.toVisible(left - 2 * thinStrokeWidth, true);
            right = view.toVisible(right + 2 * thinStrokeWidth, true);
            final double top = 0.0;
            final double bottom = max1;
            setBounds(new Rectangle2D(left, top, right - left, bottom));
        }

        super.onRefresh();
    }

    /**
     * Gets the spindef selection line owned by the pane.
     *
     * @return  The spindef selection line or null if none.
     */
    private SpindefSelectionLine getSelectionLine()
    {
        return (SpindefSelectionLine) app.getSimulatorPane().lookup("#spindef-selection-line");
    }
}
