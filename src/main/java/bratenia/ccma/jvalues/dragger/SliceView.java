/*
 * Marks each selected spin definition with a vertical line across the whole plot height at the
 * definition's centre. It redraws on spectrum, screen-space and zoom changes, on changes of the
 * selected definitions or the simulation, and when the line cache reports a spin system change.
 * The listeners added in the constructor must be removed again through dispose().
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.SpinsysListener;

import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Line;

/**
 * Draws a vertical line at the centre of each selected spin definition, so the selection shows
 * where its lines are.
 */
final class SliceView extends LayoutRefreshingNode
{
    private final SimulatorTool tool;
    /**
     * Any change of the selection or the simulation only asks for a refresh, and onRefresh
     * rebuilds all lines.
     */
    private final StateListener selectionListener = what -> requestRefresh();
    /** A definition's centre moved (a drag, an edit, Undo): its spin system's lines are thrown away. */
    private final SpinsysListener linesListener = new SpinsysListener()
    {
        @Override
        public void spinSystemChanged(final int spinsysId) { requestRefresh(); }
    };

    SliceView(final SimulatorTool tool)
    {
        super(tool);
        this.tool = tool;
        setMouseTransparent(true);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
        // Only selection and simulation changes are followed here; other store changes leave the
        // slices as they are.
        tool.getStore().addListener(selectionListener, OverlayLinesSettings.ChangeType.SELECTED_SPINDEFS,
                OverlayLinesSettings.ChangeType.SIMULATION);
        tool.getStore().getLineCache().addListener(linesListener);
    }

    @Override
    public void dispose()
    {
        // Both listeners are removed before the parent's dispose, so the store and the line cache
        // no longer hold this view.
        tool.getStore().removeListener(selectionListener);
        tool.getStore().getLineCache().removeListener(linesListener);
        super.dispose();
    }

    @Override
    protected void onRefresh()
    {
        // Every refresh starts from an empty node and rebuilds one line per drawable definition.
        getChildren().clear();
        final OverlayLinesSettings store = tool.getStore();
        final Simulation simulation = store.getSpinSystem();
        final int system = store.getSelectedSpinSystem();
        // With no simulation, no spectral axis or a selected spin system the simulation lacks, the
        // view stays empty.
        if (simulation == null || store.getSpectralAxis() == null || !simulation.hasSpinSystem(system))
            return;
        final SpectrumPlotCanvas canvas = getChartData();
        final Rectangle2D plot = canvas.getPlotArea();
        // The selected definitions come as Objects and are cast to Integer ids; an id that system
        // no longer has is skipped.
        for (final Object sd : store.getSelectedSpinDefs())
        {
            if (!simulation.hasSpinDef(system, (Integer) sd))
                continue;
            // The centre goes from ppm to points on the spectral axis, then to a pixel x on the
            // canvas.
            final double x = canvas.toPixelX(store.getSpectralAxis().ppmToPts(simulation.getCenterPpm(system, (Integer) sd)), true);
            final Line slice = new Line(x, plot.getMinY(), x, plot.getMaxY());
            slice.getStyleClass().add("spindef-slice");
            getChildren().add(slice);
        }
    }
}
