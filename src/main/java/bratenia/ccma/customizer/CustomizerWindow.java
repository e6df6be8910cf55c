/*
 * Lays out the customizer document window. The top holds the menu bar and tool bar, and the bottom
 * holds the status bar. The center holds the main window's sidebar container, which wraps a
 * vertical split between a graph scroll pane and a content pane holding the peak pane and the
 * overview. The constructor builds the layout, applies the default size and any stored geometry,
 * then installs a hiding handler that saves the split divider to preferences, and the split pane
 * reads that value back the next time the window is built. Dispose tears down the menu bar and
 * panels before the base class and removes the handler last.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.widgets.RestoringSplitPane;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.graph.view.GraphScrollPane;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.b.peaklist.PeakPane;

import com.google.common.base.Preconditions;

import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

public final class CustomizerWindow extends ChartDocument
{
    public final static Dimension2D DEFAULT_SIZE = CustomizerWindow.DEFAULT_WINDOW_SIZE;
    private final MainWindow mainWindow;
    private CustomizerMenuBar menuBar;
    private SplitPane splitPane;
    private GraphScrollPane sidebarPanel;
    private PeakPane mainPanel;
    /** Stores the divider position on each hide; released at dispose. */
    private EventHandler<WindowEvent> dividerSaver;

    public CustomizerWindow(MainWindow mainWindow)
    {
        super(ModuleId.CUSTOMIZER,
              mainWindow.getLinesCustomizer(),
              "/graphics/icons/customizer/32x32/customizer.png");

        this.mainWindow = mainWindow;
        Preconditions.checkNotNull(this.mainWindow);

        // The layout has to exist before the hiding handler is installed, because the handler
        // reads splitPane.
        buildLayout();

        setDefaultSize(DEFAULT_SIZE);
        restoreGeometry("customizer.window.geometry");
        registerHidingHandler();
    }

    /**************************************************************************
     *
     * Release the resources held by the window's components.
     *
     *
     *************************************************************************/
    @Override public void dispose()
    {
        releaseListeners();
        // Disposing the menu bar removes its listeners on the lines customizer and preferences
        // before the base window goes away.
        menuBar.dispose();
        mainPanel.refresh();
        sidebarPanel.clearSnapshot();
        super.dispose();
        // Removed last, as super.dispose hides a window still showing and so stores its divider.
        removeEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    /**************************************************************************
     *
     * Save the split pane divider position when the window hides.
     *
     *
     *************************************************************************/
    private void registerHidingHandler()
    {
        dividerSaver = new EventHandler<WindowEvent>()
        {
            @Override public void handle(WindowEvent event)
            {
                // Index 0 is the single divider between the two split items, and the key is the
                // one createSplitPane reads when the window is built.
                Preferences.setDouble("customizer.splitpane.loc", splitPane.getDividerPositions()[0]);
            }
        };
        addEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    private void releaseListeners()
    {
        // Nothing to release here.
        //
    }

    /**************************************************************************
     *
     * Configure layout
     *
     *
     *************************************************************************/
    private void buildLayout()
    {
        BorderPane borderPane = new BorderPane();
        getRootContainer().setContent(borderPane);

        // The menu bar creates the tool bar, so both draw on the same actions, and the two are
        // stacked in one VBox at the top.
        menuBar = new CustomizerMenuBar(mainWindow);
        Node toolBar = menuBar.createToolBar();
        borderPane.setTop(new VBox(menuBar, toolBar));

        // The sidebar container belongs to the main window, and the split pane becomes its center
        // node.
        SideBarSplitContainer sideBarSplitPane = mainWindow.getSideBarContainer();
        sideBarSplitPane.setCenterNode(createSplitPane());
        borderPane.setCenter(sideBarSplitPane);

        borderPane.setBottom(mainWindow.getStatusBar());
    }

    /**************************************************************************
     *
     * Split pane layout.
     *
     *************************************************************************/
    private Node createSplitPane()
    {
        // The divider positions saved at the last hide seed the split pane.
        splitPane = new RestoringSplitPane(Preferences.getDoubles("customizer.splitpane.loc"));
        splitPane.setOrientation(Orientation.VERTICAL);

        sidebarPanel = new GraphScrollPane(mainWindow);

        Node contentPane = createContentPane();
        // With resizing turned off, the content pane keeps its height when the window grows or
        // shrinks, and the graph pane above absorbs the difference.
        SplitPane.setResizableWithParent(contentPane, false);

        splitPane.getItems().addAll(sidebarPanel, contentPane);
        return splitPane;
    }

    /*
     * Border pane with the peak pane as center and the overview on the right.
     */
    private Node createContentPane()
    {
        BorderPane contentPane = new BorderPane();

        GraphOverview overview = mainWindow.getOverview();
        // The overview sits to the right of the peak pane, aligned center-right within its region.
        contentPane.setRight(overview);
        BorderPane.setAlignment(overview, Pos.CENTER_RIGHT);

        mainPanel = new PeakPane(mainWindow);
        contentPane.setCenter(mainPanel);

        return contentPane;
    }
}
