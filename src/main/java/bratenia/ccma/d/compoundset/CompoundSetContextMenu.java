/*
 * Builds the right-click menu for the compound set list from the tool's shared library actions.
 * The constructor wraps each action in a menu item once. prepareFor then rebuilds the visible
 * items every time the menu opens, based on the cell it opened on. A click on blank space or
 * outside a cell offers the three ways to create a set. A click on the selected set offers edit,
 * rename, remove or restore, and export.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibraryActions;
import bratenia.ccma.libman.LibmanTool;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Compound set context menu
 */
final class CompoundSetContextMenu extends ContextMenuBase {

    /**
     * Items are created once in the constructor and reused. prepareFor only adds and removes them
     * from the menu, so their action bindings are never rebuilt.
     */
    private final ActionItem addCompoundSetItem;
    private final ActionItem addEmptySetItem;
    private final ActionItem importSetItem;
    private final ActionItem smartEditItem;
    private final ActionItem removeItem;
    private final ActionItem restoreDefaultItem;
    private final ActionItem renameItem;
    private final ExtendedMenu exportMenu;

    /**
     * Constructs a new CompoundSetContextMenu that works on the given LibmanTool
     * @param libmanTool the LibmanTool
     */
    public CompoundSetContextMenu(LibmanTool libmanTool) {
        Preconditions.checkNotNull(libmanTool);

        LibraryActions libraryActions = libmanTool.getActions();

        addCompoundSetItem = new ActionItem(libraryActions.newSmartCSAction);
        addEmptySetItem = new ActionItem(libraryActions.newCSAction);
        importSetItem = new ActionItem(libraryActions.newCSFromProfileAction);
        smartEditItem = new ActionItem(libraryActions.editSmartCSAction);
        // The context-menu wording replaces the action's default text. The click target is already
        // known, so the item acts on the clicked set.
        smartEditItem.setText(LibManResources.editSmartCSContextActionName$);
        renameItem = new ActionItem(libraryActions.startRenameCSAction);
        renameItem.setText(LibManResources.startRenameCSContextActionName$);
        removeItem = new ActionItem(libraryActions.removeCompSetAction);
        removeItem.setText(LibManResources.removeSelectedActionName$);
        // Shown in place of removeItem only when the clicked set is the built-in ALL_SETS entry.
        restoreDefaultItem = new ActionItem(libraryActions.removeSelectedToolAction);

        // A submenu groups the two export actions so the top level stays short.
        exportMenu = new ExtendedMenu(LibManResources.exportCompExportFromSetMenuName$, IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));
        exportMenu.getItems().addAll(
            new ActionItem(libraryActions.exportCompPackToolAction),
            new ActionItem(libraryActions.exportCompFilesToolAction));

    }

    @Override
    protected boolean prepareFor(Node n) {
        // Both stay null unless the node is a set cell. A null owner selects the creation-only
        // menu.
        CompoundSet selected = null, owner = null;

        if(n instanceof CompoundSetListCell) {
            CompoundSetListCell cell = (CompoundSetListCell) n;
            // Selection and clicked item are compared by identity below. The full menu appears
            // only when the user right-clicks the row that is already selected.
            selected = (CompoundSet)cell.getListView().getSelectionModel().getSelectedItem();
            owner = (CompoundSet) cell.getItem();
        }

        // Clearing first stops items from the previous opening from piling up, since the same menu
        // instance serves every cell.
        getItems().clear();
        if(owner == null) {
            // Covers empty cells and the list's blank area, where only creating a new set makes
            // sense.
            getItems().addAll(addEmptySetItem, importSetItem, addCompoundSetItem);
        } else if(selected == owner) {
            boolean smart = owner instanceof SmartCompoundSet;
            boolean editable = owner.isEditable();

            // Smart-set editing needs both conditions. A non-editable smart set skips straight to
            // remove or restore.
            if(smart && editable) {
                getItems().add(smartEditItem);
            }
            if(editable) {
                getItems().add(renameItem);
            }
            // ALL_SETS is compared by identity, so only that exact constant gets the restore item.
            if(owner == CompoundSet.ALL_SETS) {
                getItems().add(restoreDefaultItem);
            } else {
                getItems().add(removeItem);
            }
            
            if(!getItems().isEmpty()) {
                getItems().add(new SeparatorMenuItem());
            }
            getItems().add(exportMenu);
            
        }

        // The item list is settled before the base class decides whether to show the menu. When
        // selected differs from owner, the list is left empty here.
        return super.prepareFor(n);
    }

}
