package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.diagnostics.HelpMenu;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.libman.LibManResources;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * A menu bar contains all of the model's menu items.
 */
final class LicmanMenuBar extends HelpMenu
{
  // Business logic
  /** The parent module for the menubar. */
  private final LicmanModule module;

  // Constructors
  /**
   * Create a new instance for a module
   * @param module The parent module to listen for changes from and act upon.
   */
  LicmanMenuBar(LicmanModule module)
  {
    super(module);
    this.module = module;
    // Runs after the module is stored because every build step reads its actions through it.
    buildMenuBar();
  }

  // Methods
  /**
   * Perform the initialization of the menu bar including building its contents.
   */
  private void buildMenuBar()
  {
    // Build all of the menus and set up listeners for changes.
    buildFileMenu();
    buildEditMenu();
    addModuleMenus(ModuleId.LICMAN);
    // Listeners are registered after the menus exist and before mnemonics are assigned.
    registerListeners();

    // Assign the mnemonics to the menu items.
    MenuMnemonics.assignMnemonics(this);
  }

 /**
  * Build the file menu and add it to the UI.
  */
  private void buildFileMenu()
  {
    final ExtendedMenu fileMenu = new ExtendedMenu(LibManResources.menuBarFileMenuName$);
    getMenus().add(fileMenu);
    // The menus and the toolbar share the same action objects, so enabling or disabling one
    // updates both.
    final LicmanActions actions = module.getActions();
    final List<MenuItem> items = fileMenu.getItems();
    items.add(new ActionItem(actions.newAction));
    items.add(new ActionItem(actions.openAction));
    items.add(new SeparatorMenuItem());
    items.add(new ActionItem(actions.closeAction));
    items.add(new ActionItem(actions.saveAction));
    items.add(new SeparatorMenuItem());
    // Save appears in the file menu but not on the toolbar.
    items.add(new ActionItem(actions.exitAction));
  }

 /**
  * Build the edit menu and add it to the UI.
  */
  private void buildEditMenu()
  {
    final ExtendedMenu editMenu = new ExtendedMenu(LibManResources.menuBarEditMenuName$);
    getMenus().add(editMenu);
    final LicmanActions actions = module.getActions();
    final List<MenuItem> items = editMenu.getItems();
    items.add(new ActionItem(actions.undoAction));
    items.add(new ActionItem(actions.redoAction));
  }

  /**
   * Create the tool bar of actions.
   * @return The tool bar.
   */
  Node createToolBar()
  {
    // Each call creates a fresh toolbar.
    final LicmanActions actions = module.getActions();
    final ToolBar toolBar = new ToolBar();
    final List<Node> items = toolBar.getItems();
    items.add(new ToolbarButton(actions.newAction));
    items.add(new ToolbarButton(actions.openAction));
    items.add(new ToolbarButton(actions.closeAction));
    items.add(new Separator());
    items.add(new ToolbarButton(actions.undoAction));
    items.add(new ToolbarButton(actions.redoAction));
    return toolBar;
  }
}
