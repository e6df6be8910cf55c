package bratenia.ccma.ui.menu;

import bratenia.ccma.action.MenuAction;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * A menu item, either plain or bound to a {@link MenuAction} whose text, icon, accelerator,
 * enabled state and handlers it follows.
 */
public class ActionItem extends MenuItem {

    private MenuAction action;

    public ActionItem() {
        super();
    }

    public ActionItem(String text) {
        super(text);
    }

    public ActionItem(String text, Node graphic) {
        super(text, graphic);
    }

    public ActionItem(MenuAction action) {
        super();
        setAction(action);
    }

    public final MenuAction getAction() {
        return action;
    }

    /** Binds this item to the action, unbinding it from the previous one. */
    public final void setAction(MenuAction action) {
        Preconditions.checkNotNull(action);
        if (this.action != null) this.action.unbindTarget(this);
        this.action = action;
        action.bindMenuItem(this);
    }
}
