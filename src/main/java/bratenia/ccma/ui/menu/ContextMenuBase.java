package bratenia.ccma.ui.menu;

import bratenia.ccma.action.MenuAction;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * A context menu that asks itself, each time before it opens over a node, whether and with which
 * items to open. Subclasses fill or adjust the items in one of the preparation hooks (all are
 * called in turn, each default passing on to the next) and return whether the menu is to open;
 * by default it opens only with items.
 */
public class ContextMenuBase extends ContextMenu {

    public ContextMenuBase() {
        super();
        addEventHandler(ActionEvent.ACTION, e -> {
            if (e.getTarget() instanceof MenuItem) MenuActionLogger.logMenuAction((MenuItem) e.getTarget());
        });
    }

    public ContextMenuBase(MenuAction... actions) {
        this();
        addActions(actions);
    }

    /** Adds an item bound to the action. */
    /** Adds the item at the end of the menu. */
    public final void addItem(javafx.scene.control.MenuItem item) {
        getItems().add(item);
    }

    public final void addAction(MenuAction action) {
        getItems().add(new ActionItem(action));
    }

    /** Adds one item bound to each action. */
    public final void addActions(MenuAction... actions) {
        for (MenuAction action : actions) {
            getItems().add(new ActionItem(action));
        }
    }

    @Override
    public void show(Node anchor, double screenX, double screenY) {
        if (prepareToShow(anchor)) super.show(anchor, screenX, screenY);
    }

    @Override
    public void show(Node anchor, Side side, double dx, double dy) {
        if (prepareToShow(anchor)) super.show(anchor, side, dx, dy);
    }

    protected boolean prepareToShow(Node anchor) { return beforeShow(anchor); }

    protected boolean beforeShow(Node anchor) { return populate(anchor); }

    protected boolean populate(Node anchor) { return offer(anchor); }

    protected boolean offer(Node anchor) { return populateMenu(anchor); }

    protected boolean populateMenu(Node anchor) { return addItems(anchor); }

    protected boolean addItems(Node anchor) { return prepareShow(anchor); }

    protected boolean prepareShow(Node anchor) { return prepareItems(anchor); }

    protected boolean prepareItems(Node anchor) { return canShow(anchor); }

    protected boolean canShow(Node anchor) { return update(anchor); }

    protected boolean update(Node anchor) { return updateVisibility(anchor); }

    protected boolean updateVisibility(Node anchor) { return prepareFor(anchor); }

    protected boolean prepareFor(Node anchor) { return !getItems().isEmpty(); }
}
