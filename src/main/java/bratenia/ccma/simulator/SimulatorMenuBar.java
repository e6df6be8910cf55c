/*
 * Builds the simulator's menu bar and toolbar from the shared SimulatorActions, and keeps check
 * items and enabled states in step with the store. The constructor creates every submenu and check
 * item first, then binds listeners and builds the menus, because buildMenus places those same
 * instances and ends with updateMenuState. A store listener routes document, simulation,
 * user-input, sidebar and overview events to the matching items. A preference listener refreshes
 * the recent-file list when its size setting changes. dispose disposes the scale and sidebar
 * menus, empties the menu list and detaches both listeners.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.data.source.PathFileSource;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState.DocumentEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.sidebar.SideBarsMenu;
import bratenia.ccma.sidebar.SidebarState.Action;
import bratenia.ccma.graph.control.ModuleMenuBase;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.a.c.c.chart.XScaleMenu;
import bratenia.ccma.a.c.c.chart.YScaleMenu;
import bratenia.ccma.zoom.ZoomMenu;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.widgets.RecentFilesMenu;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.core.ui.widgets.menu.CheckActionMenuItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

final class SimulatorMenuBar extends ModuleMenuBase {

  /**
   * Supplies the store, the actions and the context passed to the scale, zoom and sidebar
   * submenus.
   */
  private final SimulatorTool simulatorContext;

  /**
   * These are created once in the constructor and reused, because the listeners and
   * updateMenuState toggle these exact instances after they are placed in menus.
   */
  private final RecentFilesMenu recentFilesMenu;
  private final ExtendedMenu exportMenu;
  private final XScaleMenu xScaleMenu;
  private final YScaleMenu yScaleMenu;
  private final ZoomMenu zoomMenu;
  private final SideBarsMenu sideBarsMenu;
  private final CheckMenuItem navigatorItem;
  private final CheckMenuItem couplingsItem;
  private final CheckMenuItem overviewItem;
  private final CheckMenuItem sidebarItem;
  private final CheckMenuItem rightSidebarItem;
  private final CheckActionMenuItem leftSidebarItem;

  private StateListener modelListener;
  private PreferenceListener recentCountListener;

  SimulatorMenuBar(final SimulatorTool simulatorTool) {
    super(simulatorTool);

    simulatorContext = simulatorTool;
    final SimulatorActions actions = simulatorTool.getSimulatorActions();

    recentFilesMenu = new OpenRecentFileMenu(simulatorTool);
    exportMenu = new ExtendedMenu(Messages.menuBarFileMenuExportSubmenuName$);
    exportMenu.setGraphic(IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));
    xScaleMenu = new XScaleMenu(simulatorContext);
    yScaleMenu = new YScaleMenu(simulatorContext);
    zoomMenu = new ZoomMenu(simulatorContext);
    sideBarsMenu = new SideBarsMenu(simulatorTool);
    // Each check item wraps one toggle action; updateMenuState sets its selection from a store
    // flag.
    navigatorItem = new CheckActionMenuItem(actions.toggleLeftSidebarAction);
    couplingsItem = new CheckActionMenuItem(actions.toggleRightSidebarAction);
    rightSidebarItem = new CheckActionMenuItem(actions.toggleJValuesDraggerAction);
    sidebarItem = new CheckActionMenuItem(actions.toggleSpinNavigatorAction);
    overviewItem = new CheckActionMenuItem(actions.toggleOverviewAction);
    leftSidebarItem = new CheckActionMenuItem(actions.toggleDetailsAction);

    // Listeners are bound before the menus are built; buildMenus ends with a first updateMenuState
    // so the items start in step with the store.
    bindModelListeners();
    buildMenus();
  }

  @Override
  public void dispose() {
    xScaleMenu.dispose();
    yScaleMenu.dispose();
    sideBarsMenu.dispose();
    getMenus().clear();
    unbindModelListeners();
    super.dispose();
  }

  private void bindModelListeners() {
    final OverlayLinesSettings store = simulatorContext.getStore();
    // Dispatches on the event object. A document file change records a read-only document's path
    // in the recent list. User input or a simulation change refreshes all menu state. The
    // remaining events each update only the check items they concern.
    modelListener = event -> {
      if (DocumentEvent.DOCUMENT_FILE.equals(event)) {
        final DocumentFile docFile = store.getDocumentFile();
        // Only a non-null document file that reports read-only is added to the recent files.
        if (docFile != null
            && docFile.isReadOnly()) {
          recentFilesMenu.addRecent(docFile.getPath());
        }
      }
      else if (event.equals(ChangeSource.UpdateCause.USER_INPUT)
          || event.equals(ChangeType.SIMULATION)) {
        updateMenuState();
      }

      else if (event.equals(ChangeType.SHOW_NAVIGATOR_SS)) {
        sidebarItem.setSelected(store.isShowNavigator());
      }

      else if (event.equals(ChangeType.SHOW_COUPLINGS)) {
        rightSidebarItem.setSelected(store.isShowCouplings());
      }
      else if (event.equals(Action.SHOW_LEFT_SIDEBAR)
          || event.equals(Action.SHOW_RIGHT_SIDEBAR)) {
        if (navigatorItem != null) {
          navigatorItem.setSelected(store.isShowLeftSidebar());
        }
        if (couplingsItem != null) {
          couplingsItem.setSelected(store.isShowRightSidebar());
        }
      }
      else if (event.equals(GraphProperty.SHOW_OVERVIEW)) {
        if (overviewItem != null) {
          overviewItem.setSelected(store.isShowOverview());
        }
      }
    };

    // These types must match the branches above: an event missing here never reaches the listener,
    // and one not handled above is ignored.
    store.addStateListener(modelListener, ChangeSource.UpdateCause.USER_INPUT, ChangeType.SIMULATION,
        DocumentEvent.DOCUMENT_FILE, ChangeType.SHOW_NAVIGATOR_SS,
        ChangeType.SHOW_COUPLINGS, Action.SHOW_LEFT_SIDEBAR,
        Action.SHOW_RIGHT_SIDEBAR, GraphProperty.SHOW_OVERVIEW);

    recentCountListener = key -> {
      // The key is checked again inside the listener, and a match makes the recent menu rebuild
      // its items.
      if ("simulator.recentfile.count".equals(key)) {
        if (recentFilesMenu != null) {
          recentFilesMenu.refreshMenuItems();
        }
      }
    };

    Preferences.addListener(recentCountListener, "simulator.recentfile.count");
  }

  private void unbindModelListeners() {
    simulatorContext.getStore().removeStateListener(modelListener);
    Preferences.removeListener(recentCountListener);
  }

  /**
   * Every document-dependent menu is disabled while the store has no document. All six check items
   * are then resynchronised from store flags, so one call restores the whole menu state.
   */
  private void updateMenuState() {
    OverlayLinesSettings store = simulatorContext.getStore();
    boolean sim = store.hasDocument();
    exportMenu.setDisable(!sim);
    xScaleMenu.setDisable(!sim);
    yScaleMenu.setDisable(!sim);
    zoomMenu.setDisable(!sim);
    sideBarsMenu.setDisable(!sim);
    navigatorItem.setSelected(store.isShowLeftSidebar());
    couplingsItem.setSelected(store.isShowRightSidebar());
    overviewItem.setSelected(store.isShowOverview());
    sidebarItem.setSelected(store.isShowNavigator());
    rightSidebarItem.setSelected(store.isShowCouplings());
    leftSidebarItem.setSelected(store.isShowDetails());
  }

  /**
   * The call order fixes the order of menus in the bar: File, Edit, View, Simulation, Tools, the
   * module menu, the debug menu in debug mode, then Help.
   */
  private void buildMenus() {
    buildFileMenu();
    buildEditMenu();
    buildViewMenu();
    buildSimulationMenu();
    buildToolsMenu();
    addModuleMenu();
    if (AppResources.isDebugMode()) {
      createDebugMenu();
    }
    addHelpMenu();

    // Mnemonics are assigned only after every menu exists, so they are chosen across the complete
    // bar.
    MenuMnemonics.assignMnemonics(this);
    updateMenuState();
  }

  /**
   * The recent-files and export submenus are the shared field instances, so the model listener can
   * add recent paths and updateMenuState can disable export.
   */
  private void buildFileMenu() {
    final Menu fileMenu = new ExtendedMenu(Messages.menuBarFileMenuName$);
    getMenus().add(fileMenu);

    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final List<MenuItem> fileItems = fileMenu.getItems();
    fileItems.add(new ActionItem(actions.newAction));
    fileItems.add(new ActionItem(actions.openAction));
    fileItems.add(recentFilesMenu);
    fileItems.add(new ActionItem(actions.importAction));
    fileItems.add(new ActionItem(actions.reloadAction));
    fileItems.add(new ActionItem(actions.closeAction));
    fileItems.add(new SeparatorMenuItem());
    fileItems.add(new ActionItem(actions.saveAction));
    fileItems.add(new ActionItem(actions.saveAsAction));
    fileItems.add(new SeparatorMenuItem());

    final List<MenuItem> exportMenuItems = exportMenu.getItems();
    // The export submenu holds a single entry, the subtraction-line export.
    exportMenuItems.add(new ActionItem(actions.exportSubtractionLineAction));
    fileItems.add(exportMenu);
    fileItems.add(new SeparatorMenuItem());
    fileItems.add(new ActionItem(actions.printAction));
    fileItems.add(new SeparatorMenuItem());
    fileItems.add(new ActionItem(actions.exitAction));
  }

  private void buildEditMenu() {
    final Menu editMenu = new ExtendedMenu(Messages.menuBarEditMenuName$);
    getMenus().add(editMenu);

    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final List<MenuItem> editItems = editMenu.getItems();
    editItems.add(new ActionItem(actions.undoAction));
    editItems.add(new ActionItem(actions.redoAction));
    editItems.add(new SeparatorMenuItem());
    editItems.add(new ActionItem(actions.copyAction));
    editItems.add(new SeparatorMenuItem());
    editItems.add(new ActionItem(actions.preferencesAction));
  }

  private void buildViewMenu() {
    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final Menu viewMenu = new ExtendedMenu(Messages.menuBarViewMenuName$);
    getMenus().add(viewMenu);

    final List<MenuItem> viewItems = viewMenu.getItems();
    viewItems.add(xScaleMenu);
    viewItems.add(yScaleMenu);

    // Zoom-to-fit and reset are appended after a separator, following whatever entries ZoomMenu
    // already holds.
    List<MenuItem> zoomItems = zoomMenu.getItems();
    zoomItems.add(new SeparatorMenuItem());
    zoomItems.add(new ActionItem(actions.zoomToFitAction));
    zoomItems.add(new ActionItem(actions.resetZoomAction));
    viewItems.add(zoomMenu);

    viewItems.add(sideBarsMenu);
    viewItems.add(new SeparatorMenuItem());
    // The six check items follow the sidebars submenu after a separator.
    viewItems.add(navigatorItem);
    viewItems.add(couplingsItem);
    viewItems.add(overviewItem);
    viewItems.add(sidebarItem);
    viewItems.add(leftSidebarItem);
    viewItems.add(rightSidebarItem);
  }

  private void buildSimulationMenu() {
    final Menu overlayMenu = new ExtendedMenu(Messages.menuBarSimulationMenuName$);
    getMenus().add(overlayMenu);

    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final List<MenuItem> simulationItems = overlayMenu.getItems();
    simulationItems.add(new ActionItem(actions.addSpinSystemAction));
    simulationItems.add(new ActionItem(actions.removeSpinSystemAction));
    simulationItems.add(new SeparatorMenuItem());
    simulationItems.add(new ActionItem(actions.addSpinDefModeAction));
    simulationItems.add(new ActionItem(actions.reassignSpinDefAction));
    simulationItems.add(new ActionItem(actions.removeSpinDefinitionAction));
    simulationItems.add(new SeparatorMenuItem());
    simulationItems.add(new ActionItem(actions.addJModifierAction));
    simulationItems.add(new ActionItem(actions.editJModifierAction));
    simulationItems.add(new ActionItem(actions.removeJModifierAction));
    simulationItems.add(new SeparatorMenuItem());
    simulationItems.add(new ActionItem(actions.uncoupleJModifierAction));
    simulationItems.add(new ActionItem(actions.groupJModifierAction));
  }

  private void buildToolsMenu() {
    final Menu overlayMenu = new ExtendedMenu(Messages.menuBarToolsMenuName$);
    getMenus().add(overlayMenu);

    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final List<MenuItem> toolsMenu = overlayMenu.getItems();
    toolsMenu.add(new ActionItem(actions.launchAnalysisToolAction));
    toolsMenu.add(new ActionItem(actions.launchLibraryToolAction));
  }

  /**
   * Builds a new ToolBar on each call. Separators split it into groups: file, undo/redo, zoom
   * navigation, sidebar toggles, legend, spin-definition mode and tool launchers. In debug mode a
   * debug menu is also attached.
   */
  Node createToolBar() {
    final SimulatorActions actions = simulatorContext.getSimulatorActions();
    final ToolBar toolbar = new ToolBar();
    final List<Node> items = toolbar.getItems();

    items.add(new ToolbarButton(actions.newAction));
    items.add(new ToolbarButton(actions.openAction));
    items.add(new ToolbarButton(actions.saveAction));
    items.add(new Separator());

    items.add(new ToolbarButton(actions.undoAction));
    items.add(new ToolbarButton(actions.redoAction));
    items.add(new Separator());

    items.add(new ToolbarButton(actions.zoomInAction));
    items.add(new ToolbarButton(actions.zoomOutAction));
    items.add(new ToolbarButton(actions.zoomPreviousAction));
    items.add(new ToolbarButton(actions.zoomNextAction));
    items.add(new Separator());

    items.add(new ToolbarButton(actions.toggleLeftSidebarAction));
    items.add(new ToolbarButton(actions.toggleRightSidebarAction));
    items.add(new Separator());

    items.add(new ToolbarButton(actions.toggleLegendAction));
    items.add(new Separator());
    items.add(new ToolbarButton(actions.addSpinDefModeAction));
    items.add(new Separator());
    items.add(new ToolbarButton(actions.launchAnalysisToolAction));
    items.add(new ToolbarButton(actions.launchLibraryToolAction));

    if (AppResources.isDebugMode()) {
      addDebugMenu(toolbar, createDebugMenu());
    }

    return toolbar;
  }

  /**
   * Each call builds a new context menu that holds only the debug action.
   */
  private ContextMenuBase createDebugMenu() {
    final ContextMenuBase debugMenu = new ContextMenuBase();
    final List<MenuItem> items = debugMenu.getItems();
    final SimulatorActions actions = simulatorContext.getSimulatorActions();

    items.add(new ActionItem(actions.debugAction));
    return debugMenu;
  }

  /**
   * Recent-files submenu for simulation documents. Its size limit comes from a preference, opening
   * a path wraps it in a PathFileSource inside a SampleSimulation, and the list is persisted in
   * the simulator's profile file.
   */
  private static class OpenRecentFileMenu extends RecentFilesMenu {

    private final SimulatorTool simulator;

    public OpenRecentFileMenu(final SimulatorTool tool) {
      super(Messages.openSimulationFileOpenRecentActionName$, "/graphics/icons/common/24x24/open.png");
      simulator = tool;
      // A null tool fails here with a NullPointerException at construction, rather than later on
      // the first open.
      Preconditions.checkNotNull(simulator);
    }

    @Override
    protected int getMaxItems() {
      // Read on every call, so a changed preference takes effect at the next refresh.
      return Preferences.getInt("simulator.recentfile.count");
    }

    @Override
    protected void openRecent(Path path) {
      simulator.openDocument(new SampleSimulation(
          simulator, new PathFileSource(path)));
    }

    @Override
    protected Path getPersistFile() {
      return ProfilePaths.recentFilePath(ModuleId.SIMULATOR);
    }
  }
}
