/*
 * Zooms to the selected region through AutoZoomAction. It reads the region, runs
 * SelectRegionCommand without extended selection, then turns the region's pixel edges into
 * fractions of the plot width. Last it clears the selection and executes an AutoZoomAction on that
 * sub-range of the current zoom, with full height.
 */
package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.graph.view.zoom.action.AutoZoomAction;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

public final class ZoomToRegionCommand extends AbstractTask {
  protected final GraphView app;

  public ZoomToRegionCommand(GraphView app) {
    super(true, false);
    Preconditions.checkArgument(app != null);

    this.app = app;
  }

  @Override
  public void run() {
    super.run();
    FxThreads.checkFxThread(true);

    final SpectrumPlotCanvas specView = app.getSpectrumView();
    final GraphState model = app.getGraphModelProvider();
    // Captured before SelectRegionCommand runs, since that command clears the state's region; the
    // edges below come from this copy.
    final Range selected = model.getRegionInUnits(Unit.PTS);

    app.execute(new SelectRegionCommand(app, false));

    final double minPx = specView.toPixelX(selected.getMin().doubleValue(), true);
    final double maxPx = specView.toPixelX(selected.getMax().doubleValue(), true);
    final double canvasWidth = specView.getPlotArea().getWidth();

    // Converts the pixel edges, counted from the plot's left edge, into fractions of the plot width,
    // for example 200 to 600 pixels on an 800 pixel plot gives 0.25 to 0.75.
    final double percentMinX = (minPx - specView.getPlotArea().getMinX()) / canvasWidth;
    final double percentMaxX = (maxPx - specView.getPlotArea().getMinX()) / canvasWidth;

    // clear the selected region
    model.setRegionInUnits(null, null);

    // Vertical fractions 0 and 1 keep the full height, as in SelectRegionCommand.
    final ZoomRange newZoom = specView.getZoomController().getZoom().subRange(percentMinX, percentMaxX, 0, 1);
    app.execute(new AutoZoomAction(app, newZoom));
  }
}
