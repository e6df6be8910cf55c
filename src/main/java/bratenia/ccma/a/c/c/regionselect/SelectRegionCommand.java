/*
 * Zooms the x axis into the selected point-unit region, then clears the selection. The region's
 * edges go to pixels, then to fractions of the plot width, which pick a sub-range of the current
 * zoom. The vertical span stays 0 to 1, the full height. extendSelection selects SINGLE zoom mode,
 * otherwise NONE. An empty region cancels the task without touching zoom or selection.
 */
package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

public final class SelectRegionCommand extends AbstractTask {
  private final GraphView app;
  private final boolean extendSelection;

  public SelectRegionCommand(GraphView app, boolean extendSelection) {
    super(true, false);
    Preconditions.checkArgument(app != null);

    this.app = app;
    this.extendSelection = extendSelection;
  }

  @Override
  public void run() {
    super.run();
    FxThreads.checkFxThread(true);

    final SpectrumPlotCanvas specView = app.getSpectrumView();
    final GraphState model = app.getGraphModelProvider();
    final Range selected = model.getRegionInUnits(Unit.PTS);

    if (selected.isEmpty()) {
      setCancelled(true);
    }
    else {
      // Edges are read before the selection is cleared below, as the state no longer has them
      // afterwards.
      final double minPx = specView.toPixelX(selected.getMin().doubleValue(), true);
      final double maxPx = specView.toPixelX(selected.getMax().doubleValue(), true);
      final double canvasWidth = specView.getPlotArea().getWidth();
      // Fractions of the plot width, counted from its left edge, for example edges at 100 and 300
      // on a 400 pixel plot give 0.25 to 0.75.
      final double percentMinX = (minPx - specView.getPlotArea().getMinX()) / canvasWidth;
      final double percentMaxX = (maxPx - specView.getPlotArea().getMinX()) / canvasWidth;

      // clear the selected region before zooming
      model.setRegionInUnits(null, null);

      final ZoomController zc = specView.getZoomController();
      // The vertical fractions 0 and 1 keep the full height of the current zoom.
      final ZoomRange newZoom = zc.getZoom().subRange(percentMinX, percentMaxX, 0, 1);
      final ZoomController.ZoomMode zoomMode = extendSelection ? ZoomController.ZoomMode.SINGLE : ZoomController.ZoomMode.NONE;
      zc.applyZoom(newZoom, zoomMode, true);
    }
  }
}
