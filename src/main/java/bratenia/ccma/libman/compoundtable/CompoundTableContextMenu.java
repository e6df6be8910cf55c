/*
 * Row context menu for the compound table: an add-to-set submenu, send to compound builder, an
 * export submenu and remove, followed by the copy items CellCopyMenu supplies. All entries wrap
 * the session's shared LibraryActions and are created once in the constructor; populate rebuilds
 * their order and the set submenu each time.
 */
package bratenia.ccma.libman.compoundtable;

import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.table.CellCopyMenu;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.libman.AddToCompoundSetMenu;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.LibraryActions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

final class CompoundTableContextMenu extends CellCopyMenu {

    private final LibmanTool session;
    private final AddToCompoundSetMenu setMenu;
    private final ActionItem addItem;
    private final ActionItem removeItem;
    private final ExtendedMenu exportMenu;

    CompoundTableContextMenu(LibmanTool session) {
        this.session = session;
        Preconditions.checkNotNull(this.session);
        LibraryActions actions = session.getActions();
        setMenu = new AddToCompoundSetMenu(this.session);
        addItem = new ActionItem(actions.sendToCompoundBuilderAction);
        removeItem = new ActionItem(actions.removeSelectedMenuAction);
        ActionItem exportCompPackItem = new ActionItem(actions.exportCompPackAction);
        ActionItem exportCompFilesItem = new ActionItem(actions.exportCompFilesAction);

        exportMenu = new ExtendedMenu(LibManResources.exportCompExportFromSetMenuName$);
        exportMenu.setGraphic(IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));
        exportMenu.getItems().setAll(exportCompPackItem, exportCompFilesItem);
    }

    @Override
    public void reset() {
        // The set submenu is reset before the base menu.
        setMenu.reset();
        super.reset();
    }

    @Override
    protected boolean populate(Node ownerNode) {
        // The base class fills in the copy items first; they are saved, cleared, then appended
        // after the library entries, giving: set submenu, add, separator, export, separator,
        // remove, then copy items.
        super.populate(ownerNode);

        // Save the 'Copy' related items
        ArrayList<MenuItem> copyItems = Lists.newArrayList(getItems());

        // Rebuilt on each populate so the submenu lists the current sets.
        setMenu.rebuildItems();
        getItems().clear();
        getItems().setAll(setMenu, addItem, new SeparatorMenuItem(), exportMenu,
            new SeparatorMenuItem(), removeItem);

        // Restore the 'Copy' related items
        getItems().addAll(copyItems);

        // Always true, since six entries were just set.
        return !getItems().isEmpty();
    }
}
