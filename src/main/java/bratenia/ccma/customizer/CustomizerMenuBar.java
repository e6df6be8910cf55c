/*
 * Builds the customizer window's menu bar, and a tool bar that matches it, from the actions held
 * by the main window. It keeps the menu items in step with the lines customizer. The constructor
 * creates the shared menu items, registers a state listener on the lines customizer and a
 * preference listener, then builds the menus in bar order and syncs them once. Each state change
 * runs through one listener: it adds opened files to the recent list, rebuilds the compound menu
 * when the compound changes, and then works out again which menus are enabled and which toggles
 * are checked. Dispose unhooks both listeners.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.io.source.PathSource;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.core.fx.controls.menu.ToggleActionItem;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.ui.widgets.RecentFilesMenu;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.common.chart.graph.GraphMenuBar;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.a.c.c.chart.XScaleMenu;
import bratenia.ccma.a.c.c.chart.YScaleMenu;
import bratenia.ccma.zoom.ZoomMenu;
import bratenia.ccma.sidebar.SideBarsMenu;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

final class CustomizerMenuBar extends GraphMenuBar
{
    /**
     * The main window that every menu draws on for its actions, its lines customizer and its
     * execute method.
     */
    private final MainWindow customizer;
    private final RecentFilesMenu recentFilesItem;
    private final ExtendedMenu exportMenu;
    private final CheckMenuItem selectByClusterItem;
    private final XScaleMenu xScaleMenu;
    private final YScaleMenu yScaleMenu;
    private final ExtendedMenu zoomMenu;
    private final SideBarsMenu sideBarToggleItem;
    private final ToggleActionItem leftSidebarItem;
    private final ToggleActionItem rightSidebarItem;
    private final ToggleActionItem overviewToggleItem;
    private final ToggleActionItem clusterNavigatorToggleItem;
    private final ToggleActionItem showCompoundItem;
    /**
     * Both are assigned by buildCompoundMenu, and transformMenu is replaced by a new instance on
     * every rebuild, so updateEnabledState can only run once buildCompoundMenu has assigned it.
     */
    private ExtendedMenu compoundMenu;
    private ExtendedMenu transformMenu;
    /**
     * Held so that unregisterListeners can remove the exact instances that registerListeners
     * added.
     */
    private StateListener inputListener;
    private PreferenceListener recentFilesListener;

    /**************************************************************************
     *
     * Define all menus/menu items; validate/check state.
     *
     *
     * @param customizer
     *************************************************************************/
    CustomizerMenuBar(MainWindow customizer)
    {
        super(customizer);

        Preconditions.checkNotNull(customizer);
        this.customizer = customizer;

        // Create menu items first so that we can refer to them in any order.
        //
        CustomizerActions actions = customizer.getActions();
        recentFilesItem = new RecentFilesMenuItem(customizer);
        exportMenu = new ExtendedMenu(Messages.menuBarFileMenuExportSubmenuName$, IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));
        selectByClusterItem = new ToggleActionItem(actions.toggleSelectionModeAction);
        // The initial check comes from the stored preference, and updateEnabledState later
        // overwrites it from the lines customizer's selection mode.
        selectByClusterItem.setSelected(Preferences.getBoolean("customizer.select.by.cluster"));
        xScaleMenu = new XScaleMenu(customizer);
        yScaleMenu = new YScaleMenu(customizer);
        // buildViewMenu appends the sidebar actions to the zoom menu.
        zoomMenu = new ZoomMenu(customizer);
        sideBarToggleItem = new SideBarsMenu(customizer);
        leftSidebarItem = new ToggleActionItem(actions.toggleLeftSidebarAction);
        rightSidebarItem = new ToggleActionItem(actions.toggleRightSidebarAction);
        clusterNavigatorToggleItem = new ToggleActionItem(actions.toggleClusterNavigatorAction);
        overviewToggleItem = new ToggleActionItem(actions.toggleNavigatorAction);
        showCompoundItem = new ToggleActionItem(actions.toggleCompoundAction);

        // Every item field is assigned before this point, since the listener lambdas read them on
        // each event and buildMenus places them.
        registerListeners();
        buildMenus();     // depends on listeners and all menu  items being initialized
    }

    /**************************************************************************
     *
     * Dispose the menus and stop listening for changes.
     *
     *
     *************************************************************************/
    @Override public void dispose()
    {
        // The scale and sidebar menus are disposed first, then both listeners are removed before
        // the base class tears down, so lines customizer and preference changes stop reaching
        // these items.
        xScaleMenu.dispose();
        yScaleMenu.dispose();
        sideBarToggleItem.dispose();
        getMenus().removeAll(new Menu[0]);
        unregisterListeners();
        super.dispose();
    }

    /**************************************************************************
     *
     * Bind menu items to model state.
     *
     *
     *************************************************************************/
    private void registerListeners()
    {
        final OverlayLinesCustomizer manager = customizer.getLinesCustomizer();
        // One listener handles every state event registered below, and whatever the event, it ends
        // by resyncing the enabled and checked states through updateEnabledState.
        inputListener = (change) -> {
            if (change.equals(DocumentState.DocumentEvent.DOCUMENT_FILE)) {

                // Add to recently opened list.
                //
                DocumentState.DocumentFile file = manager.getDocumentFile();
                // The file is added to the recent list only when it is non-null and reports
                // read-only; any other DOCUMENT_FILE event leaves the list unchanged.
                if (file != null && file.isReadOnly()) {
                    recentFilesItem.addRecent(file.getPath());
                }
            }
            else if (OverlayLinesCustomizer.ChangeType.COMPOUND.equals(change)) {
                // The compound menu is rebuilt before updateEnabledState runs, so the newly
                // created transform submenu gets the current disabled state.
                buildCompoundMenu();
            }
            updateEnabledState();
        };
        // The events listed are the ones whose effects updateEnabledState mirrors (selection mode,
        // both sidebars, overview, navigator and compound), plus document-file changes for the
        // recent list.
        manager.addListener(inputListener,
                ChangeSource.UpdateCause.USER_INPUT,
                DocumentState.DocumentEvent.DOCUMENT_FILE,
                OverlayLinesCustomizer.ChangeType.SELECTION_MODE,
                SidebarState.Action.SHOW_LEFT_SIDEBAR,
                SidebarState.Action.SHOW_RIGHT_SIDEBAR,
                GraphState.GraphProperty.SHOW_OVERVIEW,
                OverlayLinesCustomizer.ChangeType.SHOW_NAVIGATOR_CS,
                OverlayLinesCustomizer.ChangeType.COMPOUND);

        // getMaxItems reads the count preference on each call, so refreshing the items is enough
        // to apply a new limit.
        recentFilesListener = (key) -> {
            if ("customizer.recentfile.count".equals(key)
                    && recentFilesItem != null) {

                recentFilesItem.refreshMenuItems();
            }
        };
        Preferences.addListener(recentFilesListener,
                "customizer.recentfile.count",
                "customizer.select.by.cluster");
    }

    /**
     * Removes the two listener instances that registerListeners added; dispose calls this before
     * the base class is disposed.
     */
    private void unregisterListeners()
    {
        customizer.getLinesCustomizer().removeListener(inputListener);
        Preferences.removeListener(recentFilesListener);
    }

    /**************************************************************************
     *
     * Sync the enabled and selected state of the menu items with model state.
     *
     *
     *************************************************************************/
    private void updateEnabledState()
    {
        final OverlayLinesCustomizer manager = customizer.getLinesCustomizer();

        // What is enabled (or not).
        //
        boolean enabled = manager.hasCompound();
        // The export menu, both scale menus, zoom, the sidebar menu and the transform submenu all
        // follow hasCompound, so they are disabled until a compound is loaded.
        exportMenu.setDisable(!enabled);
        xScaleMenu.setDisable(!enabled);
        yScaleMenu.setDisable(!enabled);
        zoomMenu.setDisable(!enabled);
        sideBarToggleItem.setDisable(!enabled);
        // Recent files stays enabled without a compound, so it can be used to open the first
        // file.
        recentFilesItem.setDisable(false);

        // Transform window menu
        transformMenu.setDisable(!enabled);

        // Current state.
        //
        selectByClusterItem.setSelected(manager.getSelectionMode() == OverlayLinesCustomizer.SelectionMode.CLUSTER);
        // Checks are copied from the lines customizer rather than kept locally, so the menu
        // reflects the model whichever control changed it, such as a tool bar button bound to the
        // same toggle action.
        leftSidebarItem.setSelected(manager.isLeftSidebarVisible());
        rightSidebarItem.setSelected(manager.isRightSidebarVisible());
        overviewToggleItem.setSelected(manager.isShowOverview());
        clusterNavigatorToggleItem.setSelected(manager.isShowNavigator());
        showCompoundItem.setSelected(manager.isShowCompound());
    }

    /**************************************************************************
     *
     * Build all menus, then assign mnemonics and sync state.
     *
     *
     *************************************************************************/
    private void buildMenus()
    {
        // Define menu hierarchy
        //
        buildFileMenu();
        // Menus are appended to the bar in call order, which gives File, Edit, View, Compound and
        // Tools, then the module menus and the common items.
        buildEditMenu();
        buildViewMenu();
        buildCompoundMenu();
        buildToolsMenu();
        addModuleMenus(new ModuleId[0]);
        if (AppResources.isDebugMode()) {
            createOptionalMenu();
        }
        addCommonItems();

        // Mnemonics are assigned only after every menu and item has been added, so the assignment
        // sees the complete bar; updateEnabledState comes last because it needs the transformMenu
        // that buildCompoundMenu creates.
        MenuMnemonics.assignMnemonics(this);
        updateEnabledState();
    }

    /***
     * File menu.
     */
    private void buildFileMenu()
    {
        Menu fileMenu = new ExtendedMenu(Messages.menuBarFileMenuName$);
        getMenus().add(fileMenu);
        CustomizerActions actions = customizer.getActions();

        List items = fileMenu.getItems();
        items.add(new ActionItem(actions.newFileAction));
        items.add(new ActionItem(actions.openFileAction));
        // The recent files submenu sits between Open and Revert, and the preference listener
        // refreshes its entries.
        items.add(recentFilesItem);
        items.add(new ActionItem(actions.revertFileAction));
        items.add(new ActionItem(actions.reloadFileAction));
        items.add(new ActionItem(actions.closeFileAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.saveFileAction));
        items.add(new ActionItem(actions.saveFileAsAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.importFileAction));
        // The export submenu is a field so that updateEnabledState can disable it as a whole while
        // no compound is loaded.
        exportMenu.getItems().add(new ActionItem(actions.exportFileAction));
        items.add(exportMenu);
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.compoundDetailsAction));
        items.add(new ActionItem(actions.printAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.exitAction));
    }

    /***
     * Edit menu.
     */
    private void buildEditMenu()
    {
        Menu editMenu = new ExtendedMenu(Messages.menuBarEditMenuName$);
        getMenus().add(editMenu);
        CustomizerActions actions = customizer.getActions();

        List items = editMenu.getItems();
        items.add(new ActionItem(actions.undoAction));
        items.add(new ActionItem(actions.redoAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.cutAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.selectAllAction));
        items.add(new SeparatorMenuItem());
        // The select-by-cluster toggle ends the Edit menu, and updateEnabledState drives its
        // check.
        items.add(selectByClusterItem);
    }

    /***
     * View menu.
     */
    private void buildViewMenu()
    {
        Menu viewMenu = new ExtendedMenu(Messages.menuBarViewMenuName$);
        getMenus().add(viewMenu);
        CustomizerActions actions = customizer.getActions();

        List items = viewMenu.getItems();
        // The scale, zoom and sidebar menus were created in the constructor and are only placed
        // here, so their enabled state still comes from updateEnabledState.
        items.add(xScaleMenu);
        items.add(yScaleMenu);

        List zoomItems = zoomMenu.getItems();
        zoomItems.add(new SeparatorMenuItem());
        zoomItems.add(new ActionItem(actions.leftSideBarAction));
        zoomItems.add(new ActionItem(actions.rightSideBarAction));
        items.add(zoomMenu);

        items.add(sideBarToggleItem);
        items.add(new SeparatorMenuItem());
        // These toggles mirror the lines customizer state that registerListeners subscribes to.
        items.add(leftSidebarItem);
        items.add(rightSidebarItem);
        items.add(overviewToggleItem);
        items.add(clusterNavigatorToggleItem);
        items.add(showCompoundItem);
    }

    /***
     * Compound menu; rebuilt when the compound changes.
     */
    private void buildCompoundMenu()
    {
        // The first call creates the menu and appends it to the bar right after View. Later calls
        // reuse it, so the menu keeps its position and only its items are rebuilt.
        if (compoundMenu == null) {
            compoundMenu = new ExtendedMenu(Messages.menuBarCompoundMenuName$);
            getMenus().add(compoundMenu);
        }
        CustomizerActions actions = customizer.getActions();
        List items = compoundMenu.getItems();

        // Clearing first stops a rebuild from duplicating items; each rebuild creates new
        // ActionItem instances for the same actions.
        items.clear();
        items.add(new ActionItem(actions.addPeakAction));
        items.add(new ActionItem(actions.editPeaksAction));
        items.add(new ActionItem(actions.removePeaksAction));
        items.add(new ActionItem(actions.groupPeaksAction));
        items.add(new SeparatorMenuItem());

        // A new transform submenu replaces the previous one on each rebuild, and the field is
        // updated so that updateEnabledState acts on the one now in the menu.
        transformMenu =  new ExtendedMenu(Messages.menuBarTransformWindowMenuName$);
        List subItems = transformMenu.getItems();
        subItems.add(new ActionItem(actions.editTransformWindowAction));
        subItems.add(new ActionItem(actions.clearSelectedTransformWindowsAction));
        subItems.add(new ActionItem(actions.defaultTransformWindowsSelectedAction));
        items.add(transformMenu);
    }

    /*
     * Tools menu.
     */
    private void buildToolsMenu()
    {
        Menu toolsMenu = new ExtendedMenu(Messages.menuBarToolsMenuName$);
        getMenus().add(toolsMenu);
        CustomizerActions actions = customizer.getActions();

        List items = toolsMenu.getItems();
        items.add(new ActionItem(actions.fitPeaksAction));
        items.add(new ActionItem(actions.fitAllAction));
        items.add(new SeparatorMenuItem());

        items.add(new ActionItem(actions.phSensitivitiesAction));
        items.add(new ActionItem(actions.manageClusterIDsAction));

        items.add(new SeparatorMenuItem());

        items.add(new ActionItem(actions.optimizePeaksAction));
        items.add(new ActionItem(actions.generateClusterAction));
    }

    /**************************************************************************
     *
     * Creates a tool bar that mirrors actions of the menu bar.
     *
     *
     *************************************************************************/
    Node createToolBar()
    {
        CustomizerActions actions = customizer.getActions();
        // Each call builds a new tool bar whose buttons are bound to the same action objects as
        // the menu items, so a button and its menu item trigger the same action.
        ToolBar toolBar = new ToolBar();

        List items = toolBar.getItems();

        items.add(new ToolbarButton(actions.newFileAction));
        items.add(new ToolbarButton(actions.openFileAction));
        items.add(new ToolbarButton(actions.saveFileAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.undoAction));
        items.add(new ToolbarButton(actions.redoAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.zoomInAction));
        items.add(new ToolbarButton(actions.zoomOutAction));
        items.add(new ToolbarButton(actions.panAction));
        items.add(new ToolbarButton(actions.resetZoomAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.toggleLeftSidebarAction));
        items.add(new ToolbarButton(actions.toggleRightSidebarAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.selectionToolAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.compoundDetailsAction));
        items.add(new ToolbarButton(actions.addPeakAction));
        items.add(new Separator());

        items.add(new ToolbarButton(actions.fitPeaksAction));
        items.add(new ToolbarButton(actions.fitAllAction));

        // In debug mode the tool bar also gets the debug popup holding the random compound action.
        if (AppResources.isDebugMode()) {
            ContextMenuBase optionsMenu = createOptionalMenu();
            addOptionalMenu(toolBar, optionsMenu);
        }
        return toolBar;
    }

    /**************************************************************************
     *
     * Create the debug menu, shown as a popup on a tool bar button.
     *
     *
     *************************************************************************/
    private ContextMenuBase createOptionalMenu()
    {
        // Builds a new popup with the random compound action each time it is called.
        ContextMenuBase optionsMenu = new ContextMenuBase();
        CustomizerActions actions = customizer.getActions();
        List items = optionsMenu.getItems();

        items.add(new ActionItem(actions.randomCompoundAction));

        return optionsMenu;
    }

    /**************************************************************************
     *
     * Recently opened compound files.
     *
     *************************************************************************/
    private static class RecentFilesMenuItem extends RecentFilesMenu
    {
        /**
         * Used to run the import task for a chosen recent file.
         */
        private final MainWindow customizer;

        public RecentFilesMenuItem(MainWindow customizer)
        {
            super(Messages.openCompoundFileRecentActionName$, "/graphics/icons/common/24x24/open.png");
            this.customizer = customizer;
        }

        @Override
        protected int getMaxItems()
        {
            // Read on every call, so a changed count takes effect at the next refresh.
            return Preferences.getInt("customizer.recentfile.count");
        }

        @Override
        protected void openRecent(Path path)
        {
            // Opening a recent entry imports the path through a FileImportTask wrapped around a
            // PathSource, run by the main window's execute.
            customizer.execute(new FileImportTask(customizer, new PathSource(path)));
        }

        @Override
        protected Path getPersistFile()
        {
            // The list is persisted at the profile's recent-file path for the customizer module.
            return ProfilePaths.recentFilePath(ModuleId.CUSTOMIZER);
        }
    }
}
