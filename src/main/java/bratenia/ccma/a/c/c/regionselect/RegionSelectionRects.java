/*
 * Shows the graph state's single selected region as a styled region overlay and keeps the two in
 * step. onRefresh copies the state's point-unit region into the region list as zero or one entry,
 * and regionsSelected writes the first chosen range back. State listeners clear the region when
 * the spectrum changes or the mode switches. A zoom during a press drops both region and mode.
 * Canvas clicks clear the region or enter the mode, and clicks on the box start zoom commands.
 * dispose detaches every listener this class attaches.
 */
package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.a.c.c.overlay.RegionSelectionBase;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Selection overlay for the graph's single selected region, kept in step with the graph state.
 */
public class RegionSelectionRects extends RegionSelectionBase {
  /**
   * These fields keep the listener instances so removeListeners can detach the same objects.
   */
  private StateListener selectionListener = null;
  private ChangeListener<ZoomRange> selectionChangeListener = null;
  private DialogEventFilter mouseClickHandler = null;
  private DialogEventFilter contextMenuHandler = null;

  public RegionSelectionRects(GraphView graph) {
    super(graph);

    setEmphasis(StyledShapeOverlay.Emphasis.MED_ALPHA);
    setFlags(StyledShapeOverlay.StyleFlag.THICK);
    // RegionSelectTool and isSelectionPressed find this overlay by this id.
    setId("region-selection-rects");

    setContextMenu(new RegionContextMenu(graph));
    attachListeners();
  }

  @Override
  public void dispose() {
    setContextMenu(null);
    removeListeners();
    super.dispose();
  }

    private void attachListeners() {
    final GraphState model = getGraphState();
    final SpectrumPlotCanvas canvas = getChartData();

    selectionListener = o -> {
      if (GraphProperty.SELECT_REGION_MODE.equals(o)) {
        // Entering the mode always clears the region, but leaving it clears the region only while
        // a press is in progress.
        if (model.isSelectRegionMode()) {
          model.setRegionInUnits(null, null);
        }
        else if (isPressed()) {
          model.setRegionInUnits(null, null);
        }
      }
      else if (GraphProperty.SPECTRUM.equals(o)) {
        // a new spectrum clears both the selection and the mode
        model.setRegionInUnits(null, null);
        model.setSelectRegionMode(false);
      }

      // Refreshes on every watched property, so a SELECTED_REGION change alone re-syncs the drawn
      // box.
      requestRefresh();
    };

    model.addListener(selectionListener,
        GraphProperty.SPECTRUM,
        GraphProperty.SELECT_REGION_MODE,
        GraphProperty.SELECTED_REGION);

    selectionChangeListener = (value, oldZoom, newZoom) -> {
      if (isPressed()) {
        model.setRegionInUnits(null, null);
        model.setSelectRegionMode(false);
      }
    };

    // a zoom during a press drops the region and the mode
    canvas.getZoomController().zoomProperty().addListener(selectionChangeListener);


    // a still primary click on empty canvas clears the region; a double click there enters select-region mode if enabled
    mouseClickHandler = rawEvent -> {
      MouseEvent event = (MouseEvent) rawEvent;

      // isStillSincePress leaves out clicks that end a drag.
      if (event.getButton() == MouseButton.PRIMARY && event.isStillSincePress() && getChartData().findHit(event, false) == null) {
        // The first click of a double click arrives with count 1 and clears. The second then
        // enters the mode, or, when the mode is already on, leaves it.
        if (!model.isSelectRegionMode() && event.getClickCount() == 2 && model.isSelectRegionModeEnabled()) {
          model.setRegionInUnits(null, null);
          model.setSelectRegionMode(true);
        }
        else {
          model.setSelectRegionMode(false);
          model.setRegionInUnits(null, null);
        }
        // Consumed so no later handler acts on the same click.
        event.consume();
      }
    };

    canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickHandler);

    // double primary click on the region selects it, middle click zooms to it
    contextMenuHandler = rawEvent -> {
      MouseEvent event = (MouseEvent) rawEvent;
      // A double primary click zooms with an extended selection, and a single middle click zooms
      // through ZoomToRegionCommand.
      final boolean cutPressed = getRegionPoints() != null && event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY;
      final boolean zoomPressed = getRegionPoints() != null && event.getClickCount() == 1 && event.getButton() == MouseButton.MIDDLE;

      GraphView app = getGraphView();

      if (cutPressed) {
        assert !isPressed();
        assert getGraphState().getRegionInUnits(Unit.PTS) != null;
        app.execute(new SelectRegionCommand(getGraphView(), true));
        event.consume();
      }
      else if (zoomPressed) {
        assert !isPressed();
        assert getGraphState().getRegionInUnits(Unit.PTS) != null;
        app.execute(new ZoomToRegionCommand(app));
        event.consume();
      }
    };

    // Set on the overlay itself, so it only sees clicks on its children. The box is the only child
    // taking the mouse, and consuming here keeps the click from reaching the canvas handler, which
    // would clear the region.
    this.setOnMouseClicked(contextMenuHandler);
  }

  private void removeListeners() {
    final SpectrumPlotCanvas canvas = getChartData();

    getGraphState().removeListener(selectionListener);
    canvas.getZoomController().zoomProperty().removeListener(selectionChangeListener);
    canvas.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
    this.setOnMouseClicked(null);
  }

  @Override
  protected void regionsSelected(List regionPoints, boolean rightmost, RegionSelectionBase.SelectionEvent selectionEvent) {
    // the first region becomes the selected region
    final Range selectedRegion = regionPoints.isEmpty() ? null : (Range) regionPoints.get(0);
    // An empty list clears the selection, and any ranges after the first are dropped.
    getGraphState().setRegionInUnits(selectedRegion, Unit.PTS);
  }

  @Override
  protected void onRefresh() {
    // sync up drawn request with the state of this region
    final Range overlayRegion = getGraphState().getRegionInUnits(Unit.PTS);

    if (overlayRegion == null) {
      getRegionPoints().clear();
    } else {
      // The list is filled before super.onRefresh so the shape count is adjusted in the same pass.
      getRegionPoints().setAll(ImmutableList.of(overlayRegion));
    }

    super.onRefresh();
  }

  public static final boolean isSelectionPressed(SpectrumPlotCanvas spectrumCanvas) {
    boolean result = false;

    if (spectrumCanvas != null) {
      // Returns false when the canvas is null or the node with this id is not a
      // RegionSelectionRects.
      final Node node = spectrumCanvas.lookup("#region-selection-rects");

      if (node instanceof RegionSelectionRects) {
        final RegionSelectionRects rects = (RegionSelectionRects) node;
        result = rects.isPressed();
      }
    }

    return result;
  }

  /**
   * Simple menu class allowing users to perform selection actions on the region itself.
   */
  public static class RegionContextMenu extends ContextMenuBase {
    private final GraphView app;
    private final ActionItem cutItem;
    private final ActionItem clearItem;

    public RegionContextMenu(GraphView app) {
      Preconditions.checkArgument(app != null);
      this.app = app;
      final ZoomActions actions = app.getZoomActions();

      // Both items are built once here; canShow re-adds them each time.
      cutItem = new ActionItem(actions.autoZoomSelectedRegionAction);
      clearItem = new ActionItem(actions.expandSelectedRegionAction);
    }

    @Override
    protected boolean canShow(Node owner) {
      final GraphState model = app.getGraphModelProvider();

      // Cleared first so repeated showings do not add the items twice.
      getItems().clear();
      this.getItems().add(cutItem);
      this.getItems().add(clearItem);

      // shown only with a spectrum and a selected region
      return model.isInteractive() && model.getSpectrum() != null && model.getRegionInUnits(Unit.PTS) != null;
    }
  }
}
