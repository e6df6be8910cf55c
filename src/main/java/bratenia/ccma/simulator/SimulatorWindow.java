/*
 * Window of the simulator module. The menu bar and toolbar sit on top, and the status bar sits
 * below. The centre is the tool's sidebar container, which wraps a vertical split of the graph
 * above a pane holding the overview and the spin-system selector. The constructor builds the
 * layout before setting the size, restoring geometry and installing the hide handler, so that
 * handler can read splitPane. The divider position is written to a preference on every hide and
 * read back when the split is created.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.graph.view.GraphScrollPane;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.widgets.RestoringSplitPane;
import bratenia.ccma.j.spinsystem.SpinSystemSelector;

import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

public final class SimulatorWindow extends ChartDocument {

  public static final Dimension2D DEFAULT_SIZE = SimulatorWindow.DEFAULT_WINDOW_SIZE;
  private final SimulatorTool context;
  private SimulatorMenuBar menuBar;
  private SpinSystemSelector sidePanel;
  private SplitPane splitPane = null;
  private GraphScrollPane graphScrollPane;
  /** Stores the divider position on each hide; released at dispose. */
  private EventHandler<WindowEvent> dividerSaver;

  /**
   * The base document is tied to the simulator module and the tool's store.
   */
  public SimulatorWindow(final SimulatorTool simulatorContext) {
    super(ModuleId.SIMULATOR, simulatorContext.getStore(),
        "/graphics/icons/simulator/32x32/simulator.png");
    this.context = simulatorContext;
    buildLayout();
    setDefaultSize(DEFAULT_SIZE);
    restoreGeometry("simulator.window.geometry");
    installWindowHandler();

  }

  @Override
  public void dispose() {
    layoutHook();
    menuBar.dispose();
    sidePanel.dispose();
    graphScrollPane.clearSnapshot();
    super.dispose();
    // Removed last, as super.dispose hides a window still showing and so stores its divider.
    removeEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
  }

  private void installWindowHandler() {
    // The divider position is saved on each hide.
    dividerSaver = new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent event) {
        // Only the first position is stored, since the split holds two items and therefore one
        // divider.
        Preferences.put("simulator.splitpane.loc",
            splitPane.getDividerPositions()[0]);
      }
    };
    addEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
  }

  private void layoutHook() {

  }

  private void buildLayout() {
    final BorderPane layout = new BorderPane();
    getContentPane().setContent(layout);

    // Each window creates its own menu bar, and the toolbar comes from that same instance.
    menuBar = new SimulatorMenuBar(context);
    layout.setTop(new VBox(menuBar, menuBar.createToolBar()));

    final SideBarSplitContainer sidebarContainer = context.getSideBarContainer();
    sidebarContainer.setCenterNode(buildCenterSplit());
    layout.setCenter(sidebarContainer);

    layout.setBottom(context.getStatusBar());
  }

  private Node buildCenterSplit() {
    final double splitLocation = Preferences.getDouble("simulator.splitpane.loc");
    // Starts at the stored divider fraction, the same preference that dividerSaver writes.
    splitPane = new RestoringSplitPane(splitLocation);
    splitPane.setOrientation(Orientation.VERTICAL);

    graphScrollPane = new GraphScrollPane(context);
    final Node rightPane = buildRightPane();
    // The lower pane keeps its size when the window is resized, so extra space goes to the graph.
    SplitPane.setResizableWithParent(rightPane, false);

    splitPane.getItems().addAll(graphScrollPane, rightPane);
    return splitPane;
  }

  private Node buildRightPane() {
    final BorderPane content = new BorderPane();
    final GraphOverview graphOverview = context.getGraphOverview();
    content.setRight(graphOverview);
    BorderPane.setAlignment(graphOverview, Pos.CENTER_RIGHT);

    sidePanel = new SpinSystemSelector(context);
    content.setCenter(sidePanel);

    return content;
  }
}
