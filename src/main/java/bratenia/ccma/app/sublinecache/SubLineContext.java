package bratenia.ccma.app.sublinecache;

import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.application.ModuleId;

/**
 * Context that implementors provide to describe a SubLine overlay.
 */
public abstract class SubLineContext extends OverlayContext {

    /**
     * Create a SubLineContext rooted at the given id.
     *
     * @param id the id for this SubLineContext
     */
    public SubLineContext(final ModuleId id) {
        // A context supplies the document and the manager through the two abstract getters; every
        // other accessor below delegates to one of them.
        super(id);
    }

    /**
     * @return state describing the SubLine line drawn on the graph.
     */
    public ObservableDocument getSubLineModel() { return getObservableDocument(); }

    /** The same as {@link #getSubLineModel}; a module overrides one of the two. */
    public ObservableDocument getObservableDocument() { return getSubLineModel(); }

    /**
     * @return the manager that maintains the sub line.
     */
    public SubLineManager getCacheModel() { return getSubLineManager(); }

    /** The same as {@link #getCacheModel}; a module overrides one of the two. */
    public SubLineManager getSubLineManager() { return getCacheModel(); }

    /**
     * @return the manager that maintains the sub line.
     */
    @Override
    public OverlayLineManager getDocument() {
        // The same manager object serves as both the overlay line manager and the cache state, so
        // getCacheModel must return one instance consistently.
        return getCacheModel();
    }

    @Override
    public OverlayState getState() {
        // The sub line document fills every state role: overlay, graph, chart, document, sidebar
        // and change source.
        return getSubLineModel();
    }

    @Override
    public GraphState getLineModel() {
        return getSubLineModel();
    }

    @Override
    public SpectrumPlotCanvas getCacheState() {
        return getCacheModel();
    }

    @Override
    public BaseGraphModel getChartContext() {
        return getSubLineModel();
    }

    @Override
    public DocumentState getDocumentState() {
        return getSubLineModel();
    }

    @Override
    public SidebarState getSidebarState() {
        return getSubLineModel();
    }

    @Override
    public ChangeSource getDocumentView() {
        return getSubLineModel();
    }
}
