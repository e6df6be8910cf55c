package bratenia.ccma.ui.menu;

import bratenia.ccma.action.MenuAction;

import com.google.common.base.Preconditions;

import javafx.scene.control.RadioMenuItem;

/**
 * A radio item of a choice menu (side bar panels, units, scales), either plain or bound to a
 * {@link MenuAction} whose text, accelerator, enabled state and handlers it follows.
 */
public class SideBarRadioMenuItem extends RadioMenuItem {

    public SideBarRadioMenuItem(String text) {
        super(text);
    }

    public SideBarRadioMenuItem(MenuAction action) {
        super();
        Preconditions.checkNotNull(action);
        action.bindMenuItem(this);
    }
}
