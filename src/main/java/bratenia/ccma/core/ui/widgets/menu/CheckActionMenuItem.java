package bratenia.ccma.core.ui.widgets.menu;

import bratenia.ccma.common.ui.controls.menus.ToggleMenuItem;
import bratenia.ccma.action.MenuAction;

/** A check menu item bound to a toggle action, as the Spin Simulator's menus name it. */
public class CheckActionMenuItem extends ToggleMenuItem
{
    public CheckActionMenuItem(final MenuAction action)
    {
        super(action);
    }
}
