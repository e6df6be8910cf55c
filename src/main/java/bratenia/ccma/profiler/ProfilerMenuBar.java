/*
 * Builds the profiler window's menu bar (File, Edit, View, Compounds and Tools, then module and
 * standard menus) and a toolbar, using the actions and toggles held in the application's settings.
 * Listeners on the overlay lines, the legend model and the recent-file count preference all lead
 * to updateEnabledState. That method disables document-dependent menus and sets each toggle's
 * check mark from the overlay lines' state. Order matters: the constructor creates the menus and
 * toggles, binds the listeners, then builds the menus, and buildMenus ends with one
 * updateEnabledState so the bar starts in step with the model. dispose releases the submenus that
 * own listeners, clears the menus and removes this bar's listeners before the superclass runs its
 * own dispose.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.io.source.PathSource;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.document.state.DocumentState.DocumentEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.graph.control.ChangeSource.UpdateCause;
import bratenia.ccma.common.chart.graph.GraphMenuBar;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.a.c.c.chart.XScaleMenu;
import bratenia.ccma.a.c.c.chart.YScaleMenu;
import bratenia.ccma.zoom.ZoomMenu;
import bratenia.ccma.overlay.OverlayState.OverlayOption;
import bratenia.ccma.sidebar.SideBarsMenu;
import bratenia.ccma.sidebar.SidebarState.Action;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.common.ui.controls.menus.ToggleMenuItem;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.ui.widgets.RecentFilesMenu;
import bratenia.ccma.profiler.commands.document.open.OpenSpectrumCommand;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.ChangeEvent;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * ProfilerWindow.buildLayout creates one per window and ProfilerWindow.dispose calls dispose,
 * which is needed so the listeners registered here on shared models are removed.
 */
final class ProfilerMenuBar
    extends GraphMenuBar
{
    //----------------------------------------------------------------------------------------------
    final ProfilerApplication context;

    /**
     * Recent-file submenu: a read-only document file adds its path here, and a change to the
     * recent-file count preference rebuilds its items.
     */
    private final RecentFilesMenu openRecentAction;
    /**
     * Filled by buildFileMenu with the image, table and spectrum exports; disabled while no
     * document is loaded.
     */
    private final ExtendedMenu exportMenu;
    /**
     * Bound to the enforce-transforms toggle and placed last in the Edit menu; updateEnabledState
     * sets its mark from isEnforceXforms.
     */
    private final ToggleMenuItem selectionModeItem;
    private final ConcUnitsMenu concUnitsMenu;
    private final XScaleMenu xScaleMenu;
    private final YScaleMenu yScaleMenu;
    /**
     * A ZoomMenu to which buildViewMenu appends a separator and the zoom fit and zoom reset
     * actions.
     */
    private final ExtendedMenu viewSubmenu;
    private final SideBarsMenu sideBarsMenu;
    /**
     * Toggle items in the View menu; each has its check mark re-read from the overlay lines on
     * every updateEnabledState.
     */
    private final ToggleMenuItem overviewItem;
    private final ToggleMenuItem spectrumItem;
    private final ToggleMenuItem clusterItem;
    private final ToggleMenuItem overlayItem;
    private final ToggleMenuItem stackItem;
    private final ToggleMenuItem navigatorItem;
    /**
     * Created and disposed on every platform, but only added to the Compounds menu when the
     * platform is not limited.
     */
    private final RecentCompoundsMenu compoundsRecentAction;
    /**
     * Created with the field so it exists before updateEnabledState first runs; enabled only when
     * a document is loaded and at least one compound is selected.
     */
    private final ExtendedMenu compoundsClearSubmenu =
        new ExtendedMenu(Messages.menuBarCompoundsMenuClearSubmenuName$);

    /**
     * Kept so unbindListeners can remove the same instance that bindListeners registered; the two
     * fields below serve the same purpose.
     */
    private StateListener documentListener;

    private ColorChangeListener legendListener;

    private PreferenceListener recentFilesListener;

    //----------------------------------------------------------------------------------------------
    ProfilerMenuBar(
        final ProfilerApplication context_)
    {
        // The superclass receives context_ before the null check; the check then throws
        // NullPointerException before anything else is built.
        super(context_);

        Preconditions.checkNotNull(context_);
        context = context_;

        final ProfilerSettings settings = context.getSettings();

        // Created before bindListeners, because both the document listener and the preference
        // listener call into this menu.
        openRecentAction = new RecentFileAction(context);
        exportMenu = new ExtendedMenu(Messages.menuBarFileMenuExportSubmenuName$);
        exportMenu.setGraphic(IconLoader.loadGraphic("/graphics/icons/common/24x24/export.png"));

        selectionModeItem = new ToggleMenuItem(settings.enforceXformsToggle);
        concUnitsMenu = new ConcUnitsMenu(context);
        xScaleMenu = new XScaleMenu(this.context);
        yScaleMenu = new YScaleMenu(this.context);
        viewSubmenu = new ZoomMenu(this.context);
        sideBarsMenu = new SideBarsMenu(this.context);
        overviewItem = new ToggleMenuItem(settings.overviewToggle);
        spectrumItem = new ToggleMenuItem(settings.spectrumToggle);
        clusterItem = new ToggleMenuItem(settings.clusterToggle);
        overlayItem = new ToggleMenuItem(settings.overlayToggle);
        stackItem = new ToggleMenuItem(settings.stackToggle);
        navigatorItem = new ToggleMenuItem(settings.navigatorPanelToggle);

        compoundsRecentAction = new RecentCompoundsMenu(context);

        // Listeners are bound before the menus are built; buildMenus ends with updateEnabledState,
        // so the first state is applied without waiting for an event.
        bindListeners();
        buildMenus();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void dispose()
    {
        // The scale menus, sidebar menu and recent-compounds menu are disposed first, since each
        // is released separately from this bar's listeners.
        xScaleMenu.dispose();
        yScaleMenu.dispose();
        sideBarsMenu.dispose();
        compoundsRecentAction.dispose();

        // Removing the menus detaches every item from the bar before the listeners that update
        // those items are removed.
        getMenus().clear();

        unbindListeners();
        super.dispose();
    }

    //----------------------------------------------------------------------------------------------
    private void bindListeners()
    {
        // Binding twice would leave the first listener registered with no reference to remove it;
        // this is only checked when assertions are enabled.
        assert documentListener == null;
        final OverlayLines overlayLines = context.getOverlayLines();
        documentListener = earg -> {
            // When the document file changes to a read-only file, its path is added to the
            // recent-file list; a writable file or no file adds nothing.
            if (earg.equals(DocumentEvent.DOCUMENT_FILE))
            {
                final DocumentFile file = overlayLines.getDocumentFile();
                if (file != null)
                {
                    if (file.isReadOnly())
                    {
                        openRecentAction.addRecent(file.getPath());
                    }
                }
            }

            // Every subscribed event, whatever its kind, ends in a full refresh of enablement and
            // check marks.
            updateEnabledState();
        };

        // One handler serves the selection, concentration unit, document file, sidebar, overview,
        // transform enforcement, navigator panel and stack slider events listed here.
        overlayLines.addListener(
            documentListener,
            UpdateCause.USER_INPUT,
            ChangeEvent.SELECTED_COMPOUNDS_PR,
            ChangeEvent.CONC_UNIT,
            DocumentEvent.DOCUMENT_FILE,
            Action.SHOW_LEFT_SIDEBAR,
            Action.SHOW_RIGHT_SIDEBAR,
            GraphProperty.SHOW_OVERVIEW,
            ChangeEvent.ENFORCE_XFORMS,
            ChangeEvent.SHOW_NAVIGATOR_PR,
            OverlayOption.SHOW_STACK_SLIDER);

        // The legend's check boxes show and hide the spectrum and the overlays too, so Spectrum
        // Line and Overlays follow them.
        legendListener = new ColorChangeAdapter()
        {
            @Override
            public void visibilityChanged(Object lineKey, Object groupKey, boolean visible)
            {
                // Any change of line visibility in the legend leads to the same full refresh as a
                // document event.
                updateEnabledState();
            }
        };
        overlayLines.getLegendModel().addLineListener(null, legendListener);
        // Overlays with none to show changes no line: the mark the click gave is set again from the
        // legend.
        overlayItem.setOnAction(event -> updateEnabledState());

        // Rebuilds the recent-file items when "profiler.recentfile.count" changes;
        // RecentFileAction.getMaxItems reads the same key, so a lower count trims the list.
        recentFilesListener = change -> {
            if (openRecentAction != null)
            {
                openRecentAction.refreshMenuItems();
            }
        };
        Preferences.addListener(recentFilesListener,
            "profiler.recentfile.count");
    }

    //----------------------------------------------------------------------------------------------
    private void unbindListeners()
    {
        // Removes the three listeners stored by bindListeners; dispose calls this only after the
        // menus have been cleared.
        context.getOverlayLines()
            .removeListener(documentListener);
        context.getOverlayLines().getLegendModel().removeLineListener(legendListener);

        Preferences.removeListener(recentFilesListener);
    }

    //----------------------------------------------------------------------------------------------
    private void updateEnabledState()
    {
        final OverlayLines overlayLines = context.getOverlayLines();

        // enabled gates the document-dependent menus; selected is true when at least one compound
        // is selected.
        final boolean enabled = overlayLines.isDocumentLoaded();
        final boolean selected = !overlayLines.getSelectedCompounds().isEmpty();

        exportMenu.setDisable(!enabled);
        concUnitsMenu.setDisable(!enabled);
        xScaleMenu.setDisable(!enabled);
        yScaleMenu.setDisable(!enabled);
        viewSubmenu.setDisable(!enabled);
        sideBarsMenu.setDisable(!enabled);
        // Needs both conditions: for example, a loaded document with no selected compounds gives
        // !true || !false, which is false || true, so the submenu is disabled.
        compoundsClearSubmenu.setDisable(!enabled || !selected);

        // Check marks are set from the model rather than from the last click, so a mark reflects
        // the current state after every refresh.
        if (overlayItem != null)
        {
            overlayItem.setSelected(overlayLines.isShowOverlay());
        }

        if (selectionModeItem != null)
        {
            selectionModeItem.setSelected(overlayLines.isEnforceXforms());
        }

        if (overviewItem != null)
        {
            overviewItem.setSelected(overlayLines.isShowOverview());
        }

        if (spectrumItem != null)
        {
            spectrumItem.setSelected(overlayLines.isShowSpectrum());
        }

        if (clusterItem != null)
        {
            clusterItem.setSelected(overlayLines.isShowNavigator());
        }

        if (stackItem != null)
        {
            stackItem.setSelected(overlayLines.isShowStackSlider());
        }

        if (navigatorItem != null)
        {
            navigatorItem.setSelected(overlayLines.isShowNavigatorPanel());
        }

    }

    //----------------------------------------------------------------------------------------------
    private void buildMenus()
    {
        // The call order fixes the left-to-right order of the menus on the bar.
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildCompoundsMenu();
        buildToolsMenu();

        addModuleMenus(new ModuleId[0]);

        if (AppResources.isDebugMode())
        {
            createSecondaryMenu();
        }

        addStandardMenus();

        // Runs once all menus have been added, so every label is available when mnemonics are
        // assigned.
        MenuMnemonics.assignMnemonics(this);

        // Applies the first enablement and check marks, because no model event has fired yet.
        updateEnabledState();
    }

    //----------------------------------------------------------------------------------------------
    private void buildFileMenu()
    {
        final Menu menu = new ExtendedMenu(Messages.menuBarFileMenuName$);
        getMenus().add(menu);

        final ProfilerSettings settings = context.getSettings();
        ObservableList<MenuItem> items = menu.getItems();

        items.add(new ActionItem(settings.openAction));
        // The field instance is added, not a copy, so refreshes driven by the listeners change the
        // visible submenu.
        items.add(openRecentAction);
        items.add(new ActionItem(settings.openFolderAction));
        items.add(new ActionItem(settings.importAction));
        items.add(new ActionItem(settings.closeAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.saveAction));
        items.add(new ActionItem(settings.saveAsAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.printAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.propertiesAction));

        // The export submenu is filled here and placed after Properties; updateEnabledState
        // controls whether it is enabled.
        ObservableList<MenuItem> exportItems = exportMenu.getItems();
        exportItems.add(new ActionItem(settings.exportImageAction));
        exportItems.add(new ActionItem(settings.exportTableAction));
        exportItems.add(new ActionItem(settings.exportSpectrumAction));

        items.add(exportMenu);
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.preferencesAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.exitAction));
    }

    //----------------------------------------------------------------------------------------------
    private void buildEditMenu()
    {
        final Menu menu = new ExtendedMenu(Messages.menuBarEditMenuName$);
        getMenus().add(menu);

        final ProfilerSettings settings = context.getSettings();
        final ObservableList<MenuItem> items = menu.getItems();

        items.add(new ActionItem(settings.undoAction));
        items.add(new ActionItem(settings.redoAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.copyAction));
        items.add(new ActionItem(settings.copyGraphAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.selectAllAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.copyProfileAction));
        items.add(new ActionItem(settings.pasteProfileAction));
        items.add(new SeparatorMenuItem());
        // The same instance whose mark updateEnabledState keeps in step with the model.
        items.add(selectionModeItem);
    }

    //----------------------------------------------------------------------------------------------
    private void buildViewMenu()
    {
        final Menu menu = new ExtendedMenu(Messages.menuBarViewMenuName$);
        getMenus().add(menu);

        final ProfilerSettings settings = context.getSettings();
        final ObservableList<MenuItem> items = menu.getItems();
        items.add(concUnitsMenu);
        items.add(xScaleMenu);
        items.add(yScaleMenu);
        items.add(viewSubmenu);
        // Zoom fit and zoom reset go at the end of the zoom submenu, behind a separator.
        final ObservableList<MenuItem> viewItems = viewSubmenu.getItems();
        viewItems.add(new SeparatorMenuItem());
        viewItems.add(new ActionItem(settings.zoomFitAction));
        viewItems.add(new ActionItem(settings.zoomResetAction));
        items.add(sideBarsMenu);
        items.add(new SeparatorMenuItem());
        items.add(overviewItem);
        items.add(spectrumItem);
        items.add(overlayItem);
        items.add(clusterItem);
        items.add(navigatorItem);
        items.add(stackItem);
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.viewOptionsAction));
    }

    //----------------------------------------------------------------------------------------------
    private void buildCompoundsMenu()
    {
        final Menu menu = new ExtendedMenu(Messages.menuBarCompoundsMenuName$);
        getMenus().add(menu);

        final ProfilerSettings settings = context.getSettings();
        final ObservableList<MenuItem> items = menu.getItems();
        // The toggle item comes first; creating it also installs a window-wide key filter for its
        // accelerator.
        items.add(createKeyboardShortcutItem());
        items.add(new ActionItem(settings.nextCompoundAction));
        items.add(new ActionItem(settings.previousCompoundAction));
        // On a limited platform the compound shortcuts action takes the place of the
        // recent-compounds submenu.
        if (Platform2.isLimitedPlatform())
        {
            items.add(new ActionItem(settings.compoundShortcutsAction));
        }
        else
        {
            items.add(compoundsRecentAction);
        }
        items.add(new ActionItem(settings.findCompoundAction));
        items.add(new SeparatorMenuItem());
        // The clear submenu holds Clear All, then the four narrower clears after a separator; it
        // is enabled as a whole by updateEnabledState.
        final ObservableList<MenuItem> clearSubItems =
            compoundsClearSubmenu.getItems();
        clearSubItems.add(new ActionItem(settings.clearAllAction));
        clearSubItems.add(new SeparatorMenuItem());
        clearSubItems.add(new ActionItem(settings.clearFitsAction));
        clearSubItems.add(new ActionItem(settings.clearSelectedAction));
        clearSubItems.add(new ActionItem(settings.clearHiddenAction));
        clearSubItems.add(new ActionItem(settings.clearUnfitAction));
        items.add(compoundsClearSubmenu);
    }

    //----------------------------------------------------------------------------------------------
    private MenuItem createKeyboardShortcutItem()
    {
        final ProfilerSettings settings = context.getSettings();
        final MenuAction action = settings.toggleCompoundAction;

        // Expects the action's accelerator to be SPACE, but this is checked only with assertions
        // enabled; the filter reads the accelerator again at each key press.
        assert action.getAccelerator().equals(KeyCombination.valueOf("SPACE"));
        final ActionItem shortcutItem = new ActionItem(action);

        // Fires the item on its accelerator anywhere in the window, except while typing in a text control.
        FxThreads.runLater(
            () -> context.getWindow().addEventFilter(KeyEvent.KEY_PRESSED, signal -> {
                // Reading the accelerator here, not once outside the filter, means the filter
                // matches the action's current key combination.
                final KeyCombination keyCombination = action.getAccelerator();

                if (keyCombination.match(signal) && !(signal.getTarget() instanceof TextInputControl))
                {
                    // A disabled item leaves the event unconsumed so it continues through normal
                    // dispatch; otherwise consuming it in the filter stops other controls from
                    // also acting on the key.
                    if (!shortcutItem.isDisable())
                    {
                        signal.consume();
                        shortcutItem.fire();
                    }
                }
            })
        );

        // The same item is returned and added to the Compounds menu, so its disabled state also
        // governs the key filter.
        return shortcutItem;
    }

    //----------------------------------------------------------------------------------------------
    private void buildToolsMenu()
    {
        final Menu menu = new ExtendedMenu(Messages.menuBarToolsMenuName$);
        getMenus().add(menu);

        final ProfilerSettings settings = context.getSettings();
        final ObservableList<MenuItem> items = menu.getItems();
        items.add(new ActionItem(settings.calibrateAction));
        items.add(new ActionItem(settings.phaseAction));
        items.add(new ActionItem(settings.baselineAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(settings.libraryManagerAction));
        items.add(new ActionItem(settings.compoundBuilderAction));
        items.add(new ActionItem(settings.batchFitAction));
        items.add(new ActionItem(settings.batchEditAction));
        items.add(new ActionItem(settings.spikeInAction));
        items.add(new ActionItem(settings.reportAction));

        // Developer tools are listed only when the application context reports the extended
        // edition.
        if (AppContext.getInstance().isExtendedEdition())
        {
            items.add(new ActionItem(settings.developerToolsAction));
        }
    }

    //----------------------------------------------------------------------------------------------
    Node createToolBar()
    {
        // ProfilerWindow.buildLayout places this toolbar under the menu bar; its buttons use the
        // same settings actions and toggles as the menu items.
        final ProfilerSettings settings = context.getSettings();

        final ToolBar toolBar = new ToolBar();
        final ObservableList<Node> items = toolBar.getItems();
        items.add(new ToolbarButton(settings.openAction));
        items.add(new ToolbarButton(settings.saveAction));
        items.add(new Separator());
        items.add(new ToolbarButton(settings.undoAction));
        items.add(new ToolbarButton(settings.redoAction));
        items.add(new Separator());
        items.add(new ToolbarButton(settings.zoomInAction));
        items.add(new ToolbarButton(settings.zoomOutAction));
        items.add(new ToolbarButton(settings.zoomPreviousAction));
        items.add(new ToolbarButton(settings.zoomFullAction));
        items.add(new Separator());
        items.add(new ToolbarButton(settings.overviewToggle));
        items.add(new ToolbarButton(settings.spectrumToggle));
        items.add(new Separator());
        items.add(new ToolbarButton(settings.autoFitAction));
        items.add(new Separator());
        items.add(new ToolbarButton(settings.printAction));

        // In debug mode a menu with the debug dump and reload actions is attached to the toolbar.
        if (AppResources.isDebugMode())
        {
            addToolBarMenu(toolBar, createSecondaryMenu());
        }

        return toolBar;
    }

    //----------------------------------------------------------------------------------------------
    private ContextMenuBase createSecondaryMenu()
    {
        // Builds a new context menu on each call, holding the debug dump and debug reload actions.
        ProfilerSettings settings = context.getSettings();
        ContextMenuBase menu = new ContextMenuBase();
        final ObservableList<MenuItem> items = menu.getItems();
        items.add(new ActionItem(settings.debugDumpAction));
        items.add(new ActionItem(settings.debugReloadAction));
        return menu;
    }

    //----------------------------------------------------------------------------------------------
    private static class RecentFileAction
        extends RecentFilesMenu
    {
        //------------------------------------------------------------------------------------------
        private final ProfilerApplication application;

        //------------------------------------------------------------------------------------------
        public RecentFileAction(
            final ProfilerApplication context)
        {
            // The superclass receives the label and icon; the application is stored and then
            // null-checked, so a null context throws here.
            super(Messages.openSpectrumRecentActionName$, "/graphics/icons/common/24x24/open.png");

            application = context;

            Preconditions.checkNotNull(application);
        }

        //------------------------------------------------------------------------------------------
        @Override
        protected int getMaxItems()
        {
            // Read from preferences on each call, so a change to the count applies the next time
            // the items are refreshed.
            return Preferences.getInt("profiler.recentfile.count");
        }

        //------------------------------------------------------------------------------------------
        @Override
        protected void openRecent(
            final Path path)
        {
            // Opening a recent entry runs an OpenSpectrumCommand for that path through the
            // application.
            application.execute(new OpenSpectrumCommand(application, new PathSource(path)));
        }

        //------------------------------------------------------------------------------------------
        @Override
        protected Path getPersistFile()
        {
            // The recent-file list is stored in the profiler module's own recent-file path.
            return ProfilePaths.recentFilePath(ModuleId.PROFILER);
        }
        //------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
}
