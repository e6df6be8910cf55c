/*
 * Builds the Zoom submenu for a chart from that chart's ZoomActions, wrapping each action in an
 * ActionItem and grouping the items with separators.
 */
package bratenia.ccma.zoom;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.control.SeparatorMenuItem;

public final class ZoomMenu extends ExtendedMenu {
  private final GraphView chart;

  public ZoomMenu(final GraphView graph) {
    super();
    // The graph must be present because buildItems reads its zoom actions during construction.
    Preconditions.checkNotNull(graph);
    chart = graph;

    buildItems();
  }

  /**
   * Order sets the menu layout: reset and history first, the set dialog, step zooms, region
   * selection, then the gridlines toggle.
   */
  private void buildItems() {
    // The label comes from the shared message bundle.
    setText(CommonMessages.menuBarViewMenuZoomSubmenuText$);

    // Each item wraps an action owned by the chart, and the menu holds no zoom logic of its own.
    final ZoomActions actions = chart.getZoomActions();
    final List items = getItems();
    items.add(new ActionItem(actions.zoomOutFullyAction));
    items.add(new ActionItem(actions.autoVerticalZoomAction));
    items.add(new ActionItem(actions.undoZoomAction));
    items.add(new ActionItem(actions.redoZoomAction));
    items.add(new SeparatorMenuItem());
    items.add(new ActionItem(actions.setZoomAction));
    items.add(new SeparatorMenuItem());
    items.add(new ActionItem(actions.verticalZoomIncreaseAction));
    items.add(new ActionItem(actions.verticalZoomDecreaseAction));
    items.add(new ActionItem(actions.horizontalZoomIncreaseAction));
    items.add(new ActionItem(actions.horizontalZoomDecreaseAction));
    items.add(new SeparatorMenuItem());
    items.add(new ActionItem(actions.selectRegionAction));
    items.add(new SeparatorMenuItem());
    items.add(new ActionItem(actions.toggleGridlinesAction));
  }
}
