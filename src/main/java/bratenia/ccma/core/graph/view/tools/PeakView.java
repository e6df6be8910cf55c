/*
 * Draws one vertical stick per simulated peak, rising from the bottom edge of the plot area, for
 * every spin system of the current simulation. Each refresh rebuilds all sticks from the line
 * cache in two passes: first the largest scaled intensity, then the sticks sized against it.
 * Refreshes come from spectrum, zoom and screen-space changes and from the cache's spin-system
 * listener.
 */
package bratenia.ccma.core.graph.view.tools;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.SpinsysListener;

import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Line;

/**
 * Draws the simulated transitions as sticks at their positions, as tall as their intensity (times
 * the spin system's scaling factor) relative to the strongest one, up to a fifth of the plot.
 */
public final class PeakView extends LayoutRefreshingNode
{
    /**
     * The fraction of the plot height the strongest stick reaches; a 300 px tall plot gives 60 px.
     */
    private static final double MAX_HEIGHT = 0.2;

    private final SimulatorTool tool;
    /**
     * The sticks are read from the line cache, so any change to a spin system or to the spin
     * definitions asks for a redraw.
     */
    private final SpinsysListener linesListener = new SpinsysListener()
    {
        @Override
        public void spinSystemChanged(final int spinsysId) { requestRefresh(); }

        @Override
        public void spinDefsChanged() { requestRefresh(); }
    };

    public PeakView(final SimulatorTool tool)
    {
        super(tool);
        this.tool = tool;
        setMouseTransparent(true);
        getStyleClass().add("peak-view");
        setLineId(OverlayLinesSettings.LineId.SIM_LINE_ID); // drawn as the Simulation legend entry: its colour, hidden with it
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
        // Registered for the life of the view and removed again in dispose.
        tool.getStore().getLineCache().addListener(linesListener);
    }

    @Override
    public void dispose()
    {
        tool.getStore().getLineCache().removeListener(linesListener);
        super.dispose();
    }

    @Override
    protected void onRefresh()
    {
        // Cleared first, so the early returns below leave no stale sticks behind.
        getChildren().clear();
        final OverlayLinesSettings store = tool.getStore();
        final Simulation simulation = store.getSpinSystem();
        if (simulation == null || store.getSpectralAxis() == null)
            return;
        final LineCache cache = store.getLineCache();
        // The maximum covers every spin system, group and peak, including those off screen, so
        // stick heights stay the same when the user zooms or pans.
        double strongest = 0;
        for (int ss = 0; ss < simulation.getSpinSystemCount(); ss++)
        {
            final PeakSet lines = cache.getLine(ss);
            for (int g = 0; g < lines.getSpinDefCount(); g++)
                for (int p = 0; p < lines.getPeakCount(g); p++)
                    strongest = Math.max(strongest, Math.abs(lines.getIntensity(g, p) * simulation.getScale(ss)));
        }
        // With no peaks, or only zero intensities, nothing is drawn, which also keeps the division
        // below from dividing by zero.
        if (strongest <= 0)
            return;
        final SpectrumPlotCanvas canvas = getChartData();
        final Rectangle2D plot = canvas.getPlotArea();
        for (int ss = 0; ss < simulation.getSpinSystemCount(); ss++)
        {
            final PeakSet lines = cache.getLine(ss);
            for (int g = 0; g < lines.getSpinDefCount(); g++)
                for (int p = 0; p < lines.getPeakCount(g); p++)
                {
                    final double x = canvas.toPixelX(lines.getPeakPosition(g, p), true);
                    // Only peaks whose pixel falls inside the plot horizontally get a stick.
                    if (x < plot.getMinX() || x > plot.getMaxX())
                        continue;
                    // For a 300 px plot, intensity 2, scale 0.5 and strongest 4, h = 0.2 * 300 * 1
                    // / 4 = 15 px; the sign is kept, so a negative intensity draws the stick
                    // downward from the bottom edge.
                    final double h = MAX_HEIGHT * plot.getHeight() * lines.getIntensity(g, p) * simulation.getScale(ss) / strongest;
                    final Line stick = new Line(x, plot.getMaxY(), x, plot.getMaxY() - h);
                    stick.getStyleClass().add("peak-stick");
                    // Bound rather than copied, so the sticks follow the Simulation line's colour
                    // whenever it changes.
                    stick.strokeProperty().bind(colorProperty());
                    getChildren().add(stick);
                }
        }
    }
}
