package bratenia.ccma.common.ui.controls.menus;

import bratenia.ccma.action.MenuAction;

import com.google.common.base.Preconditions;

import javafx.scene.control.CheckMenuItem;

/**
 * A check menu item that shows and fires a toggle action; the menu bar sets its check mark from the
 * state the action toggles.
 */
public class ToggleMenuItem extends CheckMenuItem {
    private final MenuAction action;

    public ToggleMenuItem(MenuAction action) {
        Preconditions.checkNotNull(action);
        this.action = action;
        action.bindMenuItem(this);
    }

    public final MenuAction getAction() {
        return action;
    }

    public void dispose() {
        action.unbindTarget(this);
    }
}
