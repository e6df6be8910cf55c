package bratenia.ccma.graph.control;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.diagnostics.MainStage;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.module.ModuleNames;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.gui.base.controls.menu.MenuBarBase;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * <p>
 *  Menubar base for a module.
 * </p>
 */
public class ModuleMenuBase extends MenuBarBase {

    private final ApplicationContext context;
    private StateListener stateListener;

    protected ModuleMenuBase(ApplicationContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        registerListeners();
    }

    public void dispose() {
        unregisterListeners();
    }

    protected void addModuleMenus(ModuleId... exceptThese) {
        addModuleMenu(exceptThese);
    }

    /** Adds the menu of the other modules, leaving out this bar's own. */
    protected void setModules() {
        addModuleMenus(context.getModuleId());
    }

    /**
     * Gives the items of the module menu the shortcuts Shortcut+1, Shortcut+2 ... in their order,
     * skipping separators.
     */
    protected void installShortcuts() {
        for (Menu menu : getMenus()) {
            if (!CommonMessages.moduleMenuBarModulesMenuName$.equals(menu.getText()))
                continue;
            int digit = 1;
            for (MenuItem item : menu.getItems()) {
                if (!(item instanceof SeparatorMenuItem) && digit <= 9)
                    item.setAccelerator(new KeyCodeCombination(KeyCode.getKeyCode(Integer.toString(digit++)),
                        KeyCombination.SHORTCUT_DOWN));
            }
        }
    }

    /** Adds the help menu of the module's window: contents, tutorial, support, updates and about. */
    protected void addHelpMenu() {
        final ViewRenderer renderer = ((MainStage) context).getViewRenderer();
        final Menu help = new ExtendedMenu(CommonMessages.helpMenuBarMenuName$);
        help.getItems().addAll(new ActionItem(renderer.contentsAction), new ActionItem(renderer.tutorialAction),
                new SeparatorMenuItem(), new ActionItem(renderer.supportAction), new ActionItem(renderer.updatesAction),
                new SeparatorMenuItem(), new ActionItem(renderer.aboutAction));
        getMenus().add(help);
    }

    /**
     * Adds the menu of the other modules, leaving out the given one; the bars that call it (libman,
     * refeditor) are HelpMenus, whose registerListeners adds the help menu after it.
     */
    protected void addHelpMenu(ModuleId module) {
        addModuleMenus(module);
    }

    /** Same as {@link #addDebugButton(ToolBar, ContextMenuBase)}. */
    protected static void addDebugMenu(ToolBar toolBar, ContextMenuBase menu) {
        addDebugButton(toolBar, menu);
    }

    protected void addModuleMenu(ModuleId... exceptThese) {
        assert exceptThese == null || exceptThese != null;                                      // always true

        getMenus().add(createModuleMenu(exceptThese));
    }

    /**
     * Builds the module menu in a fixed order, leaving out the given modules and, in unlicensed
     * products, the license manager.
     */
    public static Menu createModuleMenu(ModuleId... exceptThese) {
        assert exceptThese == null || exceptThese != null;

        Menu menu = new ExtendedMenu(CommonMessages.moduleMenuBarModulesMenuName$);
        List<ModuleId> all = Lists.newArrayList(
            ModuleId.PROFILER, ModuleId.PROCESSOR, ModuleId.CUSTOMIZER, ModuleId.SIMULATOR, ModuleId.LIBMAN,
            ModuleId.LICMAN);
        List<ModuleId> others = Lists.newArrayList(ModuleId.PREFMAN, ModuleId.LAUNCHER, ModuleId.REFEDITOR);
        // Every ModuleId must sit in exactly one of the two lists; adding a new id without listing
        // it trips this assertion.
        assert all.size() + others.size() == ModuleId.values().length &&
               Collections.disjoint(new HashSet<>(all), new HashSet<>(others));

        // A null varargs array yields an empty set here, so nothing is removed.
        all.removeAll(Sets.newHashSet(exceptThese));        // also ensure exceptThese is a set for contains()

        // don't include license manager in non-licensable product
        AppContext appContext = AppContext.getInstance();
        boolean licensableProduct = appContext.isLicensed();
        if (!licensableProduct) {
            all.remove(ModuleId.LICMAN);
        }

        // add a line separator after the simulator, unless it is the last entry
        ModuleId lastModule = ModuleId.SIMULATOR;
        // Throws IndexOutOfBoundsException if every module was excluded and the list is empty.
        if (lastModule == all.get(all.size() - 1)) {
            // With lastModule null no item matches, so a trailing separator is never added; the
            // same holds if the simulator was excluded.
            lastModule = null;                          // don't add any separators
        }

        // get real name of modules from activation
        ModuleNames moduleNames = ActivationDialogs.getInstance().getModuleNames();
        List<MenuItem> menuItems = menu.getItems();

        // add items to menu, and a separator if applicable
        for (ModuleId module : all) {
            menuItems.add(new ActionItem(moduleNames.getOpenAction(module)));
            if (module == lastModule) {
                menuItems.add(new SeparatorMenuItem());
            }
        }

        return menu;
    }

    private void registerListeners() {
        final ChangeSource source = context.getChangeSource();

        // Registered only for USER_INPUT updates; the bar is disabled while the source is busy.
        stateListener = what -> setDisable(source.isBusy());
        source.addListener(stateListener, ChangeSource.UpdateCause.USER_INPUT);
    }

    private void unregisterListeners() {
        context.getChangeSource().removeListener(stateListener);
    }

    /**
     * Adds a spacer that grows to push the button to the right end of the toolbar; the button
     * toggles the given menu.
     */
    protected static void addDebugButton(ToolBar toolBar, ContextMenuBase menu) {

        final Button debugButton = new Button("", IconLoader.loadGraphic(
            "/graphics/icons/common/24x24/debug.popup.png"));
        debugButton.getStyleClass().add("toolbar-button");

        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        toolBar.getItems().addAll(region, debugButton);

        debugButton.setOnAction(event -> {
            if (menu.isShowing()) {
                menu.hide();
            } else if (debugButton.getScene() != null && debugButton.getScene().getWindow() == toolBar.getScene().getWindow()) {
                menu.show(debugButton, Side.LEFT, 0, 0);
            } else {
                // In the tool bar's overflow the button lies in a menu that closes on the click, so
                // the menu opens from the tool bar, below its end where the overflow menu opened.
                final Bounds bar = toolBar.localToScreen(toolBar.getBoundsInLocal());
                menu.show(toolBar, bar.getMaxX(), bar.getMaxY());
            }
        });
    }

}
