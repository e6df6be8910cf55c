package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.chart.input.LineDragTool;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.widget.DragForwarding;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * Lets the user drag out a new region while select-region mode is on and no region is selected.
 */
public final class RegionSelectTool extends LineDragTool {
  private final GraphView app;
  private StateListener regionListener; // updates the drag states when the mode or the region changes
  private StateListener modeListener;

  public RegionSelectTool(GraphView app) {
    super(app);
    this.app = app;
    installListeners();
  }

  @Override
  public void dispose() {
    uninstallListeners();
    super.dispose();
  }

    private void installListeners() {
    final GraphState model = app.getGraphModelProvider();

    regionListener = o -> {
      updateDragStates();
    };

    // Both the mode and the region feed the drag states, so either change must recompute them.
    model.addListener(regionListener, GraphProperty.SELECT_REGION_MODE, GraphProperty.SELECTED_REGION);

    // in select-region mode a press runs the clear command
    modeListener = o -> {
      // Only mode changes matter here, and the press action follows the current mode.
      if (GraphProperty.SELECT_REGION_MODE.equals(o)) {
        if (model.isSelectRegionMode()) {
          setPressAction(() -> {
            // the mode may have changed since the action was set
            if (model.isSelectRegionMode()) {
              app.execute(new ClearRegionCommand(app));
            }
          });
        } else
          setPressAction(null);
      }
    };
    model.addListener(modeListener, GraphProperty.SELECT_REGION_MODE);
  }

  private void uninstallListeners() {
    app.getGraphModelProvider().removeListener(regionListener);
    app.getGraphModelProvider().removeListener(modeListener);
  }

  @Override
  protected void updateDragStates() {
    super.updateDragStates();

    final GraphState model = app.getGraphModelProvider();
    // A present region blocks a new drag until it is cleared.
    final boolean hasSelectedRegion = model.getRegionInUnits(Unit.PTS) == null ? false : true;

    setDisabledReason(!model.isSelectRegionMode(), "not-selregion-mode");
    setDisabledReason(hasSelectedRegion, "region-already-selected");
  }

  @Override
  protected void onDrag(Point2D startPoint, boolean isContinuous, MouseEvent evt) {
    // Starts a zero-width region at the press point, which the selection rectangles then widen
    // while the drag goes on.
    getGraphState().setRegionInUnits(new Range(startPoint.getX(), startPoint.getX()), Unit.PTS);

    // Run at once, not queued: the mode is left before the press is handed on, so the rectangles
    // keep the new region and the press action, seeing the mode off, toggles nothing.
    new ClearRegionCommand(app).run();

    // hand the press on to the selection rectangles
    final RegionSelectionRects rects = (RegionSelectionRects) getChartData().lookup("#region-selection-rects");
    // Passes the press to the selection overlay so that it can take over the drag.
    DragForwarding.forwardPress(evt, this, rects);
  }
}
