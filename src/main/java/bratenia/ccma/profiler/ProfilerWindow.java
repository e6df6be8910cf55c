/*
 * Builds the profiler's document window: a menu bar and toolbar on top, the side-bar container in
 * the centre holding a vertical split, and the status bar at the bottom. The split holds the graph
 * scroll pane above a panel with the compound table and compounds pane, with the graph overview on
 * its right. The divider position is restored from the "profiler.splitpane.loc" preference and
 * saved there each time the window hides, while window geometry is restored under
 * "profiler.window.geometry". dispose releases the menu bar and the graph snapshot before the
 * superclass, and removes the hide handler last.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.graph.view.GraphScrollPane;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.widgets.RestoringSplitPane;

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

public final class ProfilerWindow
    extends ChartDocument
{
    //----------------------------------------------------------------------------------------------
    public static final Dimension2D DEFAULT_SIZE = ProfilerWindow.STANDARD_SIZE;

    //----------------------------------------------------------------------------------------------
    private final ProfilerApplication context;

    /**
     * Created in buildLayout and disposed in dispose so its model listeners are removed.
     */
    private ProfilerMenuBar menuBar;

    /**
     * Read by the hide handler, so it must be built before that handler can run.
     */
    private RestoringSplitPane splitPane;

    /**
     * Holds a snapshot that dispose clears before the superclass dispose.
     */
    private GraphScrollPane leftPanel;

    /** Stores the divider position on each hide; released at dispose. */
    private EventHandler<WindowEvent> dividerSaver;

    //----------------------------------------------------------------------------------------------
    public ProfilerWindow(
        final ProfilerApplication context_)
    {
        super(ModuleId.PROFILER, context_.getOverlayLines(), "/graphics/icons/profiler/32x32/profiler.png");
        Preconditions.checkNotNull(context_);
        context = context_;

        // The layout is built first: restoreGeometry and the hide handler both rely on a complete
        // window, and the handler reads splitPane.
        buildLayout();

        setDefaultSize(DEFAULT_SIZE);
        restoreGeometry("profiler.window.geometry");
        addWindowHideHandler();
    }

    //----------------------------------------------------------------------------------------------
    private void addWindowHideHandler()
    {
        // Saves the divider position each time the window hides; buildSplitPane reads the same
        // key.
        dividerSaver = new EventHandler<WindowEvent>()
        {
            public void handle(final WindowEvent event)
            {
                // With two items there is one divider, so index 0 is its position.
                Preferences.putDouble(
                    "profiler.splitpane.loc",
                    splitPane.getDividerPositions()[0]);
            }
        };
        addEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    //----------------------------------------------------------------------------------------------
    private void cleanup()
    {
        // Nothing yet
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void dispose()
    {
        cleanup();
        // Disposing the menu bar removes its listeners on the overlay lines, legend and
        // preferences.
        menuBar.dispose();

        leftPanel.clearSnapshot();

        super.dispose();
        // Removed last, as super.dispose hides a window still showing and so stores its divider.
        removeEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    //----------------------------------------------------------------------------------------------
    private void buildLayout()
    {
        final BorderPane layout = new BorderPane();
        // The BorderPane becomes the whole window content; its top, center and bottom are filled
        // below.
        getContentPane().setContent(layout);

        menuBar = new ProfilerMenuBar(context);
        // The toolbar is stacked directly under the menu bar.
        layout.setTop(new VBox(menuBar, menuBar.createToolBar()));

        final SideBarSplitContainer container = context.getSideBarContainer();
        // The split pane becomes the centre of the side-bar container, so the side bars frame it.
        container.setCenterNode(buildSplitPane());

        layout.setCenter(container);
        layout.setBottom(context.getStatusBar());
    }

    //----------------------------------------------------------------------------------------------
    private Node buildSplitPane()
    {
        // The divider starts at the position saved by the hide handler under the same key.
        splitPane = new RestoringSplitPane(
            Preferences.getDouble("profiler.splitpane.loc"));
        splitPane.setOrientation(Orientation.VERTICAL);

        leftPanel = new GraphScrollPane(context);

        final Node rightPanel = buildRightPanel();
        // The lower panel keeps its height when the window resizes, so extra space goes to the
        // graph.
        SplitPane.setResizableWithParent(rightPanel, false);

        splitPane.getItems().addAll(
            leftPanel,
            rightPanel);

        return splitPane;
    }

    //----------------------------------------------------------------------------------------------
    private Node buildRightPanel()
    {
        final BorderPane rightPanel = new BorderPane();

        final GraphOverview graphTracker = context.getGraphOverview();
        // The overview sits at the right edge, beside the compound table and pane.
        BorderPane.setAlignment(graphTracker, Pos.CENTER_RIGHT);
        rightPanel.setRight(graphTracker);
        rightPanel.setCenter(buildCenterPanel());

        return rightPanel;
    }

    //----------------------------------------------------------------------------------------------
    private Node buildCenterPanel()
    {
        final BorderPane centerPanel = new BorderPane();

        // The compound table controller sits above the compounds pane.
        centerPanel.setTop(context.getCompoundTableController());
        centerPanel.setCenter(context.getCompoundsPane());

        return centerPanel;
    }

    //----------------------------------------------------------------------------------------------
}
