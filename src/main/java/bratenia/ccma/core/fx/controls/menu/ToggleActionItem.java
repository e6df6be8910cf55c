package bratenia.ccma.core.fx.controls.menu;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.common.ui.controls.menus.ToggleMenuItem;

/**
 * A check menu item bound to a toggle action, as the Compound Builder's menus name it.
 */
public class ToggleActionItem extends ToggleMenuItem
{
    public ToggleActionItem(final MenuAction action)
    {
        super(action);
    }
}
