/*
 * Adds a Help menu to the main stage's menu bar, filled from actions held by the host's
 * ViewRenderer. The entries are contents and tutorial, then registration when module features are
 * enabled, then support and updates, then About, in groups split by separators.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.graph.control.ModuleMenuBase;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The "Help" menu of the main stage.
 */
public class HelpMenu extends ModuleMenuBase
{
    private final MainStage host;

    public HelpMenu(MainStage host)
    {
        super(host);

        this.host = host;

        // The host is handed to the superclass before this null check runs.
        Preconditions.checkNotNull(this.host);
    }

    @Override
    public void init()
    {
        super.init();
    }

    protected void registerListeners()
    {
        Menu helpMenu = new ExtendedMenu(CommonMessages.helpMenuBarMenuName$);

        getMenus().add(helpMenu);

        ViewRenderer renderer = host.getActions();

        List<MenuItem> items = helpMenu.getItems();

        items.add(new ActionItem(renderer.contentsAction));
        items.add(new ActionItem(renderer.tutorialAction));

        // The register entry appears only when ModuleFeatures enables it for the host's module.
        if (ModuleFeatures.isEnabled(host.getModule()))
        {
            items.add(new ActionItem(renderer.registerAction));
        }

        items.add(new SeparatorMenuItem());

        items.add(new ActionItem(renderer.supportAction));

        items.add(new ActionItem(renderer.updatesAction));

        items.add(new SeparatorMenuItem());

        items.add(new ActionItem(renderer.aboutAction));
    }
}
