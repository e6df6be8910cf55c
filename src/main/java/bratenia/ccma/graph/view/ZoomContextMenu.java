package bratenia.ccma.graph.view;

import bratenia.ccma.ui.menu.ContextMenuBase;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;

/**
 * A context menu that offers zoom-out-full, auto vertical zoom, set zoom, the gridlines toggle and
 * copy graph, taken from the view's ZoomActions.
 */
public class ZoomContextMenu extends ContextMenuBase {
    private final GraphView graphView;

    public ZoomContextMenu(GraphView graphView) {
        Preconditions.checkArgument(graphView != null);
        this.graphView = graphView;
        init();
    }

    public void refresh() {
        buildItems();
    }

    private void init() {
    }

    private void buildItems() {
    }

    @Override
    protected boolean populate(Node node) {
        // Cleared on every showing so the items are never added twice.
        getItems().clear();

        ZoomActions actions = graphView.getZoomActions();
        addAction(actions.zoomOutFullyAction);
        addAction(actions.autoVerticalZoomAction);
        addAction(actions.setZoomAction);
        getItems().add(new SeparatorMenuItem());
        addAction(actions.toggleGridlinesAction);
        addAction(actions.copyGraphAction);

        return super.populate(node);
    }

    /** Hides the menu and drops its items, once the view that owns it goes. */
    public void dispose() {
        hide();
        getItems().clear();
    }
}
