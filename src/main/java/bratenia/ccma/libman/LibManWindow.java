/*
 * Hosts the library window as a document stage: a border layout with the menu bar and its toolbar
 * on top, the session's search panel wrapping the table actions and file handler in the center,
 * and the status bar at the bottom. The window title is the active compound set's name, a
 * separator, then the base title, and it is rebuilt whenever the selection reports an active-set
 * change. The constructor builds the layout before registering the title listener. dispose removes
 * that listener and disposes the header before the base document.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.libman.compound.CompoundSelection;

import javafx.geometry.Dimension2D;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Displays a stage (window) within which you can view / modify your Library.
 */
public final class LibManWindow extends ChartDocument {

    /**
     * Reuses the base document's default size.
     */
    public static final Dimension2D DEFAULT_SIZE = ChartDocument.defaultSize;

    private final LibmanTool session;
    private StateListener compoundSetListener;
    private MainMenuBar header;

    public LibManWindow(LibmanTool session) {
        // The base constructor runs before session is assigned, which is why buildTitle checks
        // session for null.
        super(ModuleId.LIBMAN, session.getSelection(), "/graphics/icons/libman/32x32/libman.png");
        this.session = session;
        // The layout must be built before anything touches header, since dispose calls
        // header.dispose().
        buildLayout();
        setInitialSize(DEFAULT_SIZE);
        setGeometryKey("libman.window.geometry");
        _registerCompoundSetListener();
        session.getFileHandler().requestFocus();
    }

    @Override
    public void dispose() {
        _unregisterCompoundSetListener();

        header.dispose();

        super.dispose();
    }

    private void _registerCompoundSetListener() {
        CompoundSelection selection = session.getSelection();

        // Each active-set change rebuilds the whole title, not just the set-name part.
        compoundSetListener = (state) -> {
            setTitle(buildTitle());
        };

        selection.notifyStateChanged(compoundSetListener, CompoundSelection.Change.ACTIVE_COMPOUNDSET);
    }

    private void _unregisterCompoundSetListener() {
        CompoundSelection selection = session.getSelection();
        // The listener is cleared only when a selection exists; otherwise the field keeps its
        // value.
        if (selection != null) {
            selection.removeStateListener(compoundSetListener);
            compoundSetListener = null;
        }
    }

    @Override
    protected String buildTitle() {
        // Example: active set "Favorites" gives "Favorites", then
        // documentStageTitleTextSeparator$, then the base title. The null check covers any call
        // made before the constructor assigns session; the title then carries only the base part.
        StringBuffer sb = new StringBuffer();
        if (session != null) {
            // Prepend the title with the name of the current open CompoundSet
            sb.append(session.getSelection().getActiveCompoundSet().getName())
                .append(CommonMessages.documentStageTitleTextSeparator$);
        }
        sb.append(super.buildTitle());
        return sb.toString();
    }

    /**
     * Builds the main content of the window:
     *
     * <pre>
     * [MainMenuBar]
     * +------------------------------------+
     * | LibmanTool.getSearchPanel()        |
     * |     [LibmanTool.getActions()]      |
     * |     [LibmanTool.getFileHandler()]  |
     * +------------------------------------+
     * [LibmanTool.getStatusBar()]
     * </pre>
     */
    private void buildLayout() {
        BorderPane pane = new BorderPane();
        getContentContainer().setContent(pane);

        // Add the header.
        header = new MainMenuBar(session);
        // The toolbar comes from the header and sits directly below it.
        VBox box = new VBox(header, header.createToolBar());
        pane.setTop(box);

        // Add the search panel.
        SideBarSplitContainer splitContainer = session.getSearchPanel();
        // The search panel wraps the center pane built by createContentPane, so the table actions
        // and file handler live inside it.
        splitContainer.setCenterNode(createContentPane());
        pane.setCenter(splitContainer);

        // Add status/button bars at bottom.
        Node nodeSouth = session.getStatusBar();
        pane.setBottom(nodeSouth);

        setTitle(buildTitle());
    }

    // Things in the center content pane.
    private Node createContentPane() {
        BorderPane pane = new BorderPane();

        // Add the buttonbar.
        Node nodeNorth = session.getTableActions();
        pane.setTop(nodeNorth);

        // Add the content pane.
        Node nodeCenter = session.getFileHandler();
        pane.setCenter(nodeCenter);

        return pane;
    }
}
