package bratenia.ccma.common.chart.graph;

import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.graph.control.ModuleMenuBase;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;

import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The menu bar of a module built around a graph (the Profiler, the Compound Builder): after the
 * module's own menus it ends with the help menu, and in debug mode its tool bar gets a debug menu
 * button.
 */
public abstract class GraphMenuBar extends ModuleMenuBase {
    private final GraphView view;

    protected GraphMenuBar(GraphView view) {
        super(view);
        this.view = view;
    }

    /** Adds the help menu: contents, tutorial, support, updates and about. */
    protected void addStandardMenus() {
        ViewRenderer renderer = view.getViewRenderer();
        Menu help = new ExtendedMenu(CommonMessages.helpMenuBarMenuName$);
        help.getItems().addAll(new ActionItem(renderer.contentsAction), new ActionItem(renderer.tutorialAction),
                new SeparatorMenuItem(), new ActionItem(renderer.supportAction), new ActionItem(renderer.updatesAction),
                new SeparatorMenuItem(), new ActionItem(renderer.aboutAction));
        getMenus().add(help);
    }

    protected void addCommonItems() {
        addStandardMenus();
    }

    /** Adds a button that opens the given (debug) menu at the end of the tool bar. */
    protected void addToolBarMenu(ToolBar toolBar, ContextMenuBase menu) {
        addDebugButton(toolBar, menu);
    }

    protected void addOptionalMenu(ToolBar toolBar, ContextMenuBase menu) {
        addToolBarMenu(toolBar, menu);
    }
}
