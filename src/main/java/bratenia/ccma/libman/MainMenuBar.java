package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.core.ui.widgets.menu.CheckActionMenuItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.diagnostics.HelpMenu;
import bratenia.ccma.sidebar.SideBarsMenu;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.libman.compound.CompoundSelection;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * Build and run the Library Manager's menubar.
 * 
 */
final class MainMenuBar extends HelpMenu {

	/**
	 * The Library Manager.
	 */
	private final LibmanTool controller;

	/**
	 * Customize Views module in the View Menu
	 */
	private SideBarsMenu toolbarItem;

	/** View menu command to show/hide the left sidebar. */
	private CheckMenuItem leftSidebarItem;
	
	/** View menu command to show/hide the right sidebar. */
	private CheckMenuItem rightSidebarItem;

	/**
	 * Provides access to the "Add to compound set" menu items.
	 */
	private final AddToCompoundSetMenu compSelectionItem;

	/**
	 * Compound set item of the Library menu.
	 */
	private final CompoundSetMenu libraryMenuItem;

	/**
	 * Listener id for when view state changes.
	 */
	private StateListener sidebarListener;

	/**
	 * Create the menu.
	 * 
	 * @param controller The Library Manager
	 */
	MainMenuBar(LibmanTool controller) {
		super(controller);
		this.controller = controller;
		// The superclass has already received the controller before this check runs, so a null
		// value is only caught after super has used it.
		Preconditions.checkNotNull(this.controller);

		// initialize compound selection menu items
		compSelectionItem = new AddToCompoundSetMenu(this.controller);
		// Both menu objects are created before buildMenus, which adds them into the Library menu.
		libraryMenuItem = new CompoundSetMenu(this.controller);

		// register for sidebar state changes
		registerSidebarListener();
		// The listener is registered before the View menu items exist. Its callback guards against
		// null items for this reason.
		buildMenus();
	}

	/**
	 * Clean up resources.
	 */
	@Override
	public void init() {		
		// This tears down the built menus and removes the sidebar listener before super.init(). It
		// does not rebuild the menus itself.
		libraryMenuItem.dispose();
		compSelectionItem.reset();
		// toolbarItem is only set by buildViewMenu, so this call assumes the menus were built.
		toolbarItem.dispose();
		getMenus().clear();
		unregisterSidebarListener();

		super.init();
	}

	/**
	 * Register listener to be notified the view state has changed
	 */
	private void registerSidebarListener() {
		CompoundSelection selection = controller.getSelection();
		// The item fields may still be null if a sidebar change arrives before buildViewMenu has
		// run.
		sidebarListener = state -> {
			if (leftSidebarItem != null) {
				leftSidebarItem.setSelected(selection
						.isLeftSidebarVisible());
			}
			if(rightSidebarItem != null) {
				rightSidebarItem.setSelected(selection
						.isRightSidebarVisible());
			}
		};
		// The listener reacts only to the left and right sidebar visibility properties.
		selection.addListener(sidebarListener,
				SidebarState.Property.SHOW_LEFT_SIDEBAR, SidebarState.Property.SHOW_RIGHT_SIDEBAR);
	}

	/** Unregister the view state change listener. */
	private void unregisterSidebarListener() {
		controller.getSelection().removeListener(sidebarListener);
	}

	/**
	 * Update the states of items in the View menu so they reflect the current
	 * view state.
	 */
	private void updateViewItemState() {
		CompoundSelection selection = controller.getSelection();
		// Only the sidebars submenu follows canEditCurrentSet here; this runs once, at build time.
		toolbarItem.setDisable(!selection.canEditCurrentSet());
	}

	/** Build the menu bar and its menus. */
	private void buildMenus() {
		// Menus appear in the order they are added, with Help added last.
		buildFileMenu();
		buildEditMenu();
		buildViewMenu();
		buildLibraryMenu();
		buildToolsMenu();
		addHelpMenu(ModuleId.LIBMAN);

		// registerListeners is called after every menu is built, so listeners can reach all of the
		// items.
		registerListeners();
		// Mnemonics are assigned after all menus exist, so every menu label is taken into account.
		MenuMnemonics.assignMnemonics(this);
		updateViewItemState();
	}

	/**
	 * Add menus and their items to File menu.
	 */
	private void buildFileMenu() {
		Menu menu = new ExtendedMenu(
				LibManResources.menuBarFileMenuName$);
		getMenus().add(menu);

		// The shared action container is obtained through getActions, so each menu item wraps
		// the same MenuAction instances as the toolbar.
		LibraryActions allActions = controller.getActions();
		List<MenuItem> menuItems = menu.getItems();
		menuItems.add(new ActionItem(allActions.newCSAction));
		menuItems.add(new ActionItem(
				allActions.newCSFromProfileAction));
		menuItems.add(new ActionItem(allActions.newSmartCSAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.editSmartCSAction));
		menuItems.add(new ActionItem(allActions.startRenameCSAction));
		menuItems.add(new ActionItem(allActions.removeCompSetAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.sendToCompoundBuilderAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.settingsAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.exitAction));
	}

	/**
	 * Add menus and their items to Edit menu.
	 */
	private void buildEditMenu() {
		Menu menu = new ExtendedMenu(
				LibManResources.menuBarEditMenuName$);
		getMenus().add(menu);

		LibraryActions allActions = controller.getActions();
		List<MenuItem> menuItems = menu.getItems();

		menuItems.add(new ActionItem(allActions.undoAction));
		menuItems.add(new ActionItem(allActions.redoAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.selectAllAction));
	}

	/**
	 * Add menus and their items to View menu.
	 */
	private void buildViewMenu() {
		Menu menu = new ExtendedMenu(
				LibManResources.menuBarViewMenuName$);
		getMenus().add(menu);

		LibraryActions allActions = controller.getActions();
		CompoundSelection selection = controller.getSelection();
		leftSidebarItem = new CheckActionMenuItem(
				allActions.leftToggle);
		// The initial check state is copied from the selection. Later changes come through
		// sidebarListener.
		leftSidebarItem.setSelected(selection
				.isLeftSidebarVisible());
		
		rightSidebarItem = new CheckActionMenuItem(
				allActions.rightToggle);
		rightSidebarItem.setSelected(selection
				.isRightSidebarVisible());
		// toolbarItem must be assigned here before updateViewItemState and init use it.
		toolbarItem = new SideBarsMenu(controller);

		List<MenuItem> menuItems = menu.getItems();
		menuItems.add(toolbarItem);
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(leftSidebarItem);
		menuItems.add(rightSidebarItem);
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionItem(allActions.changeColumnsAction));
	}

	/**
	 * Add menus and their items to Library menu.
	 */
	private void buildLibraryMenu() {
		Menu menu = new ExtendedMenu(
				LibManResources.menuBarLibraryMenuName$);
		getMenus().add(menu);

		LibraryActions allActions = controller.getActions();
		ExtendedMenu exportFromCompSetSubMenu = new ExtendedMenu(
				LibManResources.exportCompExportFromSetMenuName$);
		exportFromCompSetSubMenu.setGraphic(IconLoader
				.loadIcon("/graphics/icons/common/24x24/export.png"));
		// The export submenu is filled first and then nested inside the selected-compounds
		// submenu.
		List<MenuItem> menuItems = exportFromCompSetSubMenu.getItems();
		menuItems.add(new ActionItem(allActions.exportCompPackAction));
		menuItems.add(new ActionItem(allActions.exportCompFilesAction));

		ExtendedMenu selCompounds = new ExtendedMenu(
				LibManResources.menuBarSelCompsSubMenuName$);
		menuItems = selCompounds.getItems();
		menuItems.add(compSelectionItem);
		menuItems.add(new ActionItem(allActions.removeSelectedAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(exportFromCompSetSubMenu);

		menuItems = menu.getItems();
		menuItems.add(new ActionItem(allActions.addCompsAction));
		menuItems.add(new ActionItem(
				allActions.updateRefCompsAction));
		menuItems.add(libraryMenuItem);
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(selCompounds);
	}

	/**
	 * Add menus and their items to Tools menu.
	 */
	private void buildToolsMenu() {
		Menu menu = new ExtendedMenu(
				LibManResources.menuBarToolsMenuName$);
		getMenus().add(menu);

		LibraryActions allActions = controller.getActions();
		List<MenuItem> menuItems = menu.getItems();
		menuItems.add(new ActionItem(allActions.showRefEditorAction));
	}

	/**
	 * Create the Library Manager's tool bar.
	 */
	Node createToolBar() {
		LibraryActions allActions = controller.getActions();

		// add compound set buttons to tool bar 
		ToolBar toolBar = new ToolBar();
		List<Node> toolBarItems = toolBar.getItems();
		
		toolBarItems.add(new ToolbarButton(allActions.newCSAction));
		toolBarItems.add(new ToolbarButton(
				allActions.newSmartCSAction));
		toolBarItems.add(new ToolbarButton(
				allActions.editSmartCSAction));
		toolBarItems.add(new Separator());
		
		// add undo/redo buttons to tool bar
		toolBarItems.add(new ToolbarButton(allActions.undoAction));
		toolBarItems.add(new ToolbarButton(allActions.redoAction));
		toolBarItems.add(new Separator());

		toolBarItems.add(new ToolbarButton(allActions.leftToggle));
		toolBarItems.add(new ToolbarButton(allActions.rightToggle));
		toolBarItems.add(new Separator());
		
		toolBarItems
				.add(new ToolbarButton(allActions.addCompsAction));
		toolBarItems
				.add(new ToolbarButton(
						allActions.sendToCompoundBuilderAction));
		// Debug database actions are only added in debug mode, although their enabled state is
		// updated regardless.
		if (AppResources.isDebugMode()) {
			addDebugMenu(toolBar, createDebugToolBar());
		}

		return toolBar;
	}

	/**
	 * The debug tools are built as a context menu attached to the toolbar, not as toolbar buttons.
	 */
	private ContextMenuBase createDebugToolBar() {
		LibraryActions allActions = controller.getActions();

		ContextMenuBase toolBar = new ContextMenuBase();
		List<MenuItem> toolBarItems = toolBar.getItems();

		// add database debug tools
		toolBarItems.add(new ActionItem(allActions.validateDbAction));
		toolBarItems.add(new ActionItem(allActions.restartDbAction));
		toolBarItems.add(new ActionItem(allActions.breakDbAction));
		toolBarItems.add(new SeparatorMenuItem());
		toolBarItems.add(new ActionItem(allActions.fingerprintPackAction));
		toolBarItems.add(new ActionItem(allActions.createRefPackAction));

		return toolBar;
	}
}
