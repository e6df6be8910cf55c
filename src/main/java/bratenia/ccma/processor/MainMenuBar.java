/*
 * Builds the Processor window's menu bar (File, Edit, View, Processing, Tools) and a toolbar from
 * the actions of the controller's ProcessorMenu, and keeps menu enabled states and toggle
 * selections in step with the processor settings. The constructor creates the submenus and toggle
 * items first, then registers listeners, then builds the menus, because the builders and
 * updateEnabledState read those fields. A settings listener reacts to document, sidebar, overview,
 * modulet and stack-slider changes, a legend listener follows the spectrum line's visibility, and
 * a preference listener refreshes the recent-files menu when its count changes. dispose tears down
 * the submenus, the menu list and all three listeners.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.sidebar.SideBarsMenu;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.control.ModuleMenuBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.a.c.c.chart.XScaleMenu;
import bratenia.ccma.a.c.c.chart.YScaleMenu;
import bratenia.ccma.zoom.ZoomMenu;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.common.ui.controls.menus.ToggleMenuItem;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.ccma.ui.widgets.RecentFilesMenu;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * Main menu bar and toolbar for Processor.
 */
final class MainMenuBar extends ModuleMenuBase
{
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Constructs an instance with the given controller.
     *
     * @param processor The manager for Processor.
     */
    MainMenuBar(ProcessorController processor)
    {
        super(processor);

        // Guava's checkNotNull throws NullPointerException on a null controller before it is
        // stored.
        Preconditions.checkNotNull(processor);
        m_processor = processor;

        // The ProcessorMenu supplies the action objects that the toggle items, menu items and
        // toolbar buttons below wrap.
        final ProcessorMenu menu = m_processor.getMenu();

        //
        // Create our submenus.
        //
        m_recentFilesMenu = new ProcessorRecentFilesMenu(m_processor);
        // Kept as a field so updateEnabledState can disable it; its items are added in
        // buildFileMenu.
        m_exportMenu = new ExtendedMenu(ProcessorMessages.menuBarFileMenuExportSubmenuName$, IconLoader.load("/graphics/icons/common/24x24/export.png"));
        m_xScaleMenu = new XScaleMenu(m_processor);
        m_yScaleMenu = new YScaleMenu(m_processor);
        m_zoomMenu = new ZoomMenu(processor);
        m_sideBarsMenu = new SideBarsMenu(processor);

        //
        // Create our toggle menu items.
        //
        m_toggleLeftSidebar = new ToggleMenuItem(menu.toggleLeftSidebarAction);
        // Each toggle wraps a shared action; its selected state is not kept here but pushed from
        // the settings in updateEnabledState.
        m_toggleRightSidebar = new ToggleMenuItem(menu.toggleRightSidebarAction);
        m_toggleSpectrum = new ToggleMenuItem(menu.toggleSpectrumAction);
        m_toggleStackSlider = new ToggleMenuItem(menu.toggleStackSliderAction);
        m_toggleMagnet = new ToggleMenuItem(menu.toggleMagnetAction);

        //
        // Bind events.
        //
        bindDocumentListeners();

        //
        // Build the menu.
        //
        buildMenus();
    }


    /**
     * Submenus holding their own bindings are disposed first, then the menus are detached and this
     * class's listeners removed before the superclass cleans up.
     */
    @Override
    public void dispose()
    {
        m_xScaleMenu.dispose();
        m_yScaleMenu.dispose();
        m_sideBarsMenu.dispose();
        getMenus().clear();
        unbindListeners();
        super.dispose();
    }


    //--------------------------------------------------------------------------
    // Event Bindings & Handlers
    //--------------------------------------------------------------------------

    private void bindDocumentListeners()
    {
        final OverlayLinesProcessor settings = m_processor.getProcessorSettings();

        // With assertions enabled, a second call fails here instead of replacing and losing the
        // first registered listener.
        assert m_documentListener == null;
        m_documentListener = event ->
        {
            // On a DOCUMENT_FILE event the current file is added to the recent-files menu when it
            // is non-null and isReadOnly() holds; every event, of any registered kind, then
            // refreshes enabled and toggle states.
            if (event.equals(DocumentState.DocumentEvent.DOCUMENT_FILE))
            {
                final DocumentState.DocumentFile file = settings.getFile();
                if (file != null && file.isReadOnly())
                    m_recentFilesMenu.addRecent(file.getPath());
            }
            updateEnabledState();
        };

        // Spectrum visibility is not among these properties; it reaches updateEnabledState through
        // the legend listener below.
        settings.addListener(m_documentListener,
                             ChangeSource.UpdateCause.USER_INPUT,
                             GraphState.GraphProperty.SHOW_OVERVIEW,
                             DocumentState.DocumentEvent.DOCUMENT_FILE,
                             SidebarState.Action.SHOW_LEFT_SIDEBAR,
                             SidebarState.Action.SHOW_RIGHT_SIDEBAR,
                             OverlayLinesProcessor.DirtyFlag.MODULET_INSTALLED,
                             OverlayState.OverlayOption.SHOW_STACK_SLIDER);

        // The legend's check box shows and hides the spectrum too, so Show Spectrum follows it.
        m_legendListener = new ColorChangeAdapter()
        {
            @Override
            public void visibilityChanged(Object lineKey, Object groupKey, boolean visible)
            {
                updateEnabledState();
            }
        };
        // Registered only for the spectrum line, so visibility changes of other legend lines don't
        // trigger a refresh.
        settings.getLegendModel().addLineListener(OverlayLinesProcessor.LineId.SPEC_LINE_ID, m_legendListener);

        // After the count preference changes, the menu refreshes its items; getMaxItems reads that
        // same preference.
        m_recentCountListener = key ->
        {
            if ("processor.recentfile.count".equals(key))
            {
                if(m_recentFilesMenu != null)
                    m_recentFilesMenu.refreshMenuItems();
            }
        };

        Preferences.addListener(m_recentCountListener, "processor.recentfile.count");
    }


    /**
     * Mirrors the three registrations in bindDocumentListeners.
     */
    private void unbindListeners()
    {
        m_processor.getProcessorSettings().removeListener(m_documentListener);
        m_processor.getProcessorSettings().getLegendModel().removeLineListener(m_legendListener);
        Preferences.removeListener(m_recentCountListener);
    }


    //--------------------------------------------------------------------------
    // Helper Methods
    //--------------------------------------------------------------------------

    /**
     * Updates the enabled state of the menus and the selection of the toggle items.
     * The export and recent files menus are disabled when the settings aren't editable or a modulet is installed;
     * the view submenus are disabled when the settings aren't editable.
     */
    private void updateEnabledState()
    {
        final OverlayLinesProcessor settings = m_processor.getProcessorSettings();
        final boolean editable = settings.isEditable();
        final boolean moduletInstalled = settings.isModuletInstalled();
        // Example: editable with a modulet installed disables export and recent files but leaves
        // the four view submenus enabled; not editable disables all six.
        m_exportMenu.setDisable(!editable || moduletInstalled);
        m_recentFilesMenu.setDisable(!editable || moduletInstalled);
        m_xScaleMenu.setDisable(!editable);
        m_yScaleMenu.setDisable(!editable);
        m_zoomMenu.setDisable(!editable);
        m_sideBarsMenu.setDisable(!editable);
        // Toggle selection is overwritten from the settings on each call, so it mirrors them
        // whatever changed them.
        if (m_toggleLeftSidebar != null)
            m_toggleLeftSidebar.setSelected(settings.isLeftSidebarVisible());
        if (m_toggleRightSidebar != null)
            m_toggleRightSidebar.setSelected(settings.isRightSidebarVisible());
        if (m_toggleSpectrum != null)
            m_toggleSpectrum.setSelected(settings.isSpectrumVisible());
        if (m_toggleStackSlider != null)
            m_toggleStackSlider.setSelected(settings.isStackSliderVisible());
        if (m_toggleMagnet != null)
            m_toggleMagnet.setSelected(settings.isMagnetVisible());
    }


    /**
     * Creates and formats all the menus in the menu tree.
     */
    private void buildMenus()
    {
        // Each builder appends to getMenus(), so call order sets the order of menus on the bar.
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildProcessingMenu();
        buildToolsMenu();
        setModules();
        installShortcuts();
        // Mnemonics are assigned only after every menu and item exists, and updateEnabledState
        // runs last so the initial states match the settings.
        MenuMnemonics.assignMnemonics(this);
        updateEnabledState();
    }


    /**
     * Creates and formats the File menu in the menu tree.
     */
    private void buildFileMenu()
    {
        final Menu fileMenu = new ExtendedMenu(ProcessorMessages.menuBarFileMenuName$);
        getMenus().add(fileMenu);
        final ProcessorMenu menu = m_processor.getMenu();

        final List<MenuItem> fileMenuItems = fileMenu.getItems();
        fileMenuItems.add(new ActionItem(menu.openAction));
        // The recent-files submenu sits directly under Open as an item of the File menu.
        fileMenuItems.add(m_recentFilesMenu);
        fileMenuItems.add(new ActionItem(menu.closeAction));
        fileMenuItems.add(new ActionItem(menu.revertAction));
        fileMenuItems.add(new ActionItem(menu.reloadAction));
        fileMenuItems.add(new SeparatorMenuItem());

        fileMenuItems.add(new ActionItem(menu.saveAction));
        fileMenuItems.add(new ActionItem(menu.saveAsAction));
        fileMenuItems.add(new SeparatorMenuItem());

        fileMenuItems.add(new ActionItem(menu.sendToProfilerAction));
        fileMenuItems.add(new SeparatorMenuItem());

        // The export submenu is placed first and filled afterwards through its own item list.
        fileMenuItems.add(m_exportMenu);
        final List<MenuItem> exportMenuItems = m_exportMenu.getItems();
        exportMenuItems.add(new ActionItem(menu.exportTextAction));
        exportMenuItems.add(new ActionItem(menu.exportJCampAction));

        fileMenuItems.add(new SeparatorMenuItem());
        fileMenuItems.add(new ActionItem(menu.printAction));
        fileMenuItems.add(new SeparatorMenuItem());
        fileMenuItems.add(new ActionItem(menu.exitAction));
    }


    /**
     * Creates and formats the Edit menu in the menu tree.
     */
    private void buildEditMenu()
    {
        final Menu editMenu = new ExtendedMenu(ProcessorMessages.menuBarEditMenuName$);
        getMenus().add(editMenu);
        final ProcessorMenu menu = m_processor.getMenu();
        final List<MenuItem> items = editMenu.getItems();
        items.add(new ActionItem(menu.undoAction));
        items.add(new ActionItem(menu.redoAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(menu.copyGraphAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(menu.preferencesAction));
    }


    /**
     * Creates and formats the View menu in the menu tree.
     */
    private void buildViewMenu()
    {
        final Menu viewMenu = new ExtendedMenu(ProcessorMessages.menuBarViewMenuName$);
        getMenus().add(viewMenu);
        final List<MenuItem> items = viewMenu.getItems();
        // The view submenus are the field instances, so updateEnabledState can disable them later.
        items.add(m_xScaleMenu);
        items.add(m_yScaleMenu);
        items.add(m_zoomMenu);
        items.add(m_sideBarsMenu);
        items.add(new SeparatorMenuItem());
        // Toggles appear as left sidebar, right sidebar, spectrum, magnet, stack slider, which
        // differs from their construction order.
        items.add(m_toggleLeftSidebar);
        items.add(m_toggleRightSidebar);
        items.add(m_toggleSpectrum);
        items.add(m_toggleMagnet);
        items.add(m_toggleStackSlider);
    }


    /**
     * Creates and formats the Processing menu in the menu tree.
     */
    private void buildProcessingMenu()
    {
        final Menu processingMenu = new ExtendedMenu(ProcessorMessages.menuBarProcessingMenuName$);
        getMenus().add(processingMenu);
        final ProcessorMenu menu = m_processor.getMenu();
        final List<MenuItem> items = processingMenu.getItems();
        // Each processing step is installed through its own action from the ProcessorMenu.
        items.add(new ActionItem(menu.installPhasingAction));
        items.add(new ActionItem(menu.installBaselineAction));
        items.add(new ActionItem(menu.installShimAction));
        items.add(new ActionItem(menu.installLineBroadeningAction));
        items.add(new ActionItem(menu.installRegionDeletionAction));
        items.add(new ActionItem(menu.reverseEffectAction));
    }


    /**
     * Creates and formats the Tools menu in the menu tree.
     */
    private void buildToolsMenu()
    {
        final Menu toolsMenu = new ExtendedMenu(ProcessorMessages.menuBarToolsMenuName$);
        getMenus().add(toolsMenu);
        final ProcessorMenu menu = m_processor.getMenu();
        final List<MenuItem> items = toolsMenu.getItems();
        // Analysis tools come first, then install actions for CSI and PH, then custom CSI, then
        // batch actions, split by separators.
        items.add(new ActionItem(menu.lineFitAction));
        items.add(new ActionItem(menu.peakPickAction));
        items.add(new ActionItem(menu.integrateAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(menu.installCsiAction));
        items.add(new ActionItem(menu.installPhAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(menu.installCustomCsiAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(menu.batchConvertAction));
        items.add(new ActionItem(menu.batchProcessAction));
    }


    /**
     * Creates the toolbar buttons for this window.
     *
     * @return ToolBar with the toolbar buttons for this window.
     */
    Node createToolBar()
    {
        // Buttons wrap the same ProcessorMenu action objects as the menu items, including the two
        // sidebar toggle actions.
        final ProcessorMenu menu = m_processor.getMenu();

        final ToolBar toolBar = new ToolBar();
        final List<Node> items = toolBar.getItems();
        items.add(new ToolbarButton(menu.openAction));
        items.add(new ToolbarButton(menu.saveAction));
        items.add(new Separator());
        items.add(new ToolbarButton(menu.undoAction));
        items.add(new ToolbarButton(menu.redoAction));
        items.add(new Separator());
        items.add(new ToolbarButton(menu.zoomInAction));
        items.add(new ToolbarButton(menu.zoomOutAction));
        items.add(new ToolbarButton(menu.zoomFitAction));
        items.add(new ToolbarButton(menu.overviewAction));
        items.add(new Separator());
        items.add(new ToolbarButton(menu.toggleLeftSidebarAction));
        items.add(new ToolbarButton(menu.toggleRightSidebarAction));
        items.add(new Separator());
        items.add(new ToolbarButton(menu.processingAction));
        items.add(new Separator());
        items.add(new ToolbarButton(menu.sendToProfilerAction));
        // The extra menu is built and attached only in debug mode.
        if (AppResources.isDebugMode())
            addDebugMenu(toolBar, buildExtraMenu());
        return toolBar;
    }


    /**
     * Holds the converter log and the frequency and time trace export actions for the debug menu.
     */
    private ContextMenuBase buildExtraMenu()
    {
        final ProcessorMenu menu = m_processor.getMenu();
        final ContextMenuBase extraMenu = new ContextMenuBase();
        final List<MenuItem> items = extraMenu.getItems();
        items.add(new ActionItem(menu.showConverterLogAction));
        items.add(new ActionItem(menu.exportFreqTraceAction));
        items.add(new ActionItem(menu.exportTimeTraceAction));
        return extraMenu;
    }


    //--------------------------------------------------------------------------
    // Private Classes
    //--------------------------------------------------------------------------

    /**
     * RecentFilesMenu for the Processor application.
     */
    private static class ProcessorRecentFilesMenu extends RecentFilesMenu
    {
        public ProcessorRecentFilesMenu(ProcessorController processor)
        {
            // Sets the submenu label and the icon resource path.
            super(ProcessorMessages.openSpectrumOpenRecentActionName$, "/graphics/icons/common/24x24/open.png");
            m_processor = processor;
        }

        @Override
        protected int getMaxItems()
        {
            // Read on each call, so a changed count takes effect without rebuilding this menu.
            return Preferences.getInt("processor.recentfile.count");
        }

        @Override
        protected void openRecent(Path path)
        {
            // Opening a recent path runs an OpenFileCommand with that path through the
            // controller's execute.
            m_processor.execute(new OpenFileCommand(m_processor, new Arguments(path)));
        }

        @Override
        protected Path getPersistFile()
        {
            // The recent list is persisted to a file resolved per module, here the Processor
            // module.
            return ProfilePaths.recentFilePath(ModuleId.PROCESSOR) ;
        }

        private final ProcessorController m_processor;
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private final ProcessorController m_processor;
    /**
     * Created before the listeners are bound, so the document and preference handlers can reach
     * it.
     */
    private final RecentFilesMenu m_recentFilesMenu;

    private final Menu m_exportMenu;
    private final XScaleMenu m_xScaleMenu;
    private final YScaleMenu m_yScaleMenu;
    private final ExtendedMenu m_zoomMenu;
    private final SideBarsMenu m_sideBarsMenu;

    private final ToggleMenuItem m_toggleLeftSidebar;
    private final ToggleMenuItem m_toggleRightSidebar;
    private final ToggleMenuItem m_toggleSpectrum;
    private final ToggleMenuItem m_toggleStackSlider;
    private final ToggleMenuItem m_toggleMagnet;

    /**
     * These stay null until bindDocumentListeners runs and are removed one by one in
     * unbindListeners.
     */
    private StateListener m_documentListener;
    private ColorChangeListener m_legendListener;
    private PreferenceListener m_recentCountListener;
}
