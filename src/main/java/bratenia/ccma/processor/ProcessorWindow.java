package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.widgets.EdgeToEdgeScrollPane;
import bratenia.ccma.widgets.RestoringSplitPane;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.graph.view.GraphScrollPane;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitContainer;

import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

/**
 * The Processor application window class.
 */
public final class ProcessorWindow extends ChartDocument {
    /** The default size of the processor window. */
    public static final Dimension2D WINDOW_SIZE = DEFAULT_SIZE;

    /** The context object that the window will interact with. */
    private final ProcessorController context;
    /** The menu bar for the window. */
    private MainMenuBar toolbar;
    /** The split pane holding the graph and the bottom pane. */
    private SplitPane splitPane = null;
    /** The graph pane at the top of the split pane. */
    private GraphScrollPane leftPane;
    /** Stores the divider position on each hide; released at dispose. */
    private EventHandler<WindowEvent> dividerSaver;

    /**
     * Constructor.
     *
     * @param context the context object the window will interact with
     */
    public ProcessorWindow(final ProcessorController context) {
        super(ModuleId.PROCESSOR, context.getProcessorSettings(), "/graphics/icons/processor/32x32/processor.png");
        this.context = context;
        // Layout must be built before sizing and geometry restore, since both act on the content
        // it creates.
        buildLayout();
        setWindowSize(WINDOW_SIZE);
        // Runs after setWindowSize so a stored geometry overrides the default size.
        restoreGeometry("processor.window.geometry");
        saveDividerOnHide();
    }

    @Override
    public void dispose() {
        // Panes are released before super.dispose so their owner still exists while they clear.
        cleanUp();
        toolbar.dispose();
        leftPane.clearSnapshot();
        super.dispose();
        // Removed last, as super.dispose hides a window still showing and so stores its divider.
        removeEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    /** Saves the split pane divider position when the window is hidden. */
    private void saveDividerOnHide() {
        // Registered once at construction so the divider is stored when the window hides, before
        // dispose clears the panes.
        dividerSaver = new EventHandler<WindowEvent>() {
    		
			@Override
			public void handle(WindowEvent event) {
				onWindowHiding(event);
			}
			
			private void onWindowHiding(WindowEvent e) {
	            // Index 0 is the only divider, since the split pane holds just the graph and the
	            // bottom pane.
	            Preferences.putDouble("processor.splitpane.loc", splitPane.getDividerPositions()[0]);
	        }
        };
        addEventHandler(WindowEvent.WINDOW_HIDING, dividerSaver);
    }

    /** Clean up resources used by the window. */
    private void cleanUp() {
    }

    /**
     * Build up the layout of the window.
     */
    private void buildLayout() {
        final BorderPane borderPane = new BorderPane();
        getContentPane().setContent(borderPane);
        this.toolbar = new MainMenuBar(context);
        borderPane.setTop(new VBox(toolbar, toolbar.createToolBar()));
        final SideBarSplitContainer sidebar = context.getSidebar();
        sidebar.setCenterNode(createSplitPane());
        borderPane.setCenter(sidebar);
        borderPane.setBottom(context.getStatusBar());
    }

    /** Create the split pane containing the main chart and spectrum list. */
    private Node createSplitPane() {
        // The restored divider uses the same key the hiding handler writes.
        this.splitPane = new RestoringSplitPane(Preferences.getDoubles("processor.splitpane.loc"));
        this.splitPane.setOrientation(Orientation.VERTICAL);
        leftPane = new GraphScrollPane(context);
        final Node rightPane = createRightPane();
        // The bottom pane keeps its height on window resize; only the graph grows or shrinks.
        SplitPane.setResizableWithParent(rightPane, false);
        this.splitPane.getItems().addAll(leftPane, rightPane);
        
        return splitPane;
    }

    /**
     * Create the graph overview, list of recent spectra, etc. for the bottom of the Processor
     * window.
     *
     * @return the bottom graph pane
     */
    private Node createRightPane() {
        final BorderPane rightPane = new BorderPane();
        // Add graph overview
        final GraphOverview overview = context.getGraphOverview();
        rightPane.setRight(overview);
        BorderPane.setAlignment(overview, Pos.CENTER_RIGHT);
        // Add list of recent spectra
        final EdgeToEdgeScrollPane leftScroll = new EdgeToEdgeScrollPane(context.getDashboard());
        leftScroll.setFitToWidth(true);
        leftScroll.setFitToHeight(true);
        rightPane.setCenter(leftScroll);

        return rightPane;
    }
}
