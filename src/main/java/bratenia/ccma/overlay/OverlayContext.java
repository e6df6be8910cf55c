package bratenia.ccma.overlay;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.files.pane.NextPrevFileActions;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;

/**
 * Forwards each graph-view role to the state or the session, so subclasses only supply these three
 * objects.
 */
public abstract class OverlayContext extends GraphView
{
    public OverlayContext(ModuleId id)
    {
        super(id);
    }

    public OverlaySession getSession()
    {
        return getOverlayPreferences();
    }

    /**
     * The session of this context: its zoom, file, sidebar and view actions. A module overrides
     * this or one of the other names of the session getter.
     */
    public OverlaySession getOverlayPreferences()
    {
        return getOverlayActions();
    }

    public OverlaySession getOverlayActions()
    {
        return getOverlayOptions();
    }

    public OverlaySession getOverlayOptions()
    {
        return getSession();
    }

    public abstract OverlayState getState();

    /** The state under the name some modules give it. */
    public OverlayState getOverlayState()
    {
        return getState();
    }

    public abstract OverlayLineManager getDocument();

    /** The line manager under the name some modules give it. */
    public OverlayLineManager getOverlayLineManager()
    {
        return getDocument();
    }

    /** Runs the task now. */
    public void dispatch(final Runnable task)
    {
        execute(task);
    }

    /** Queues the task to run after those already queued. */
    public void submit(final Runnable task)
    {
        enqueue(task);
    }

    @Override
    public GraphState getGraphModelProvider()
    {
        // The state acts as graph model, base graph model, document state, sidebar state and
        // change source.
        return this.getState();
    }

    @Override
    public SpectrumPlotCanvas getSpectrumView()
    {
        return this.getDocument();
    }

    @Override
    public ZoomActions getZoomActions()
    {
        // The session acts as zoom, file, sidebar, view settings, renderer and view tracker.
        return this.getSession();
    }

    @Override
    public BaseGraphModel getBaseGraphModel()
    {
        return this.getState();
    }

    @Override
    public NextPrevFileActions getFileActions()
    {
        return this.getSession();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return this.getState();
    }

    @Override
    public SidebarActions getSidebarActions()
    {
        return this.getSession();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return this.getState();
    }

    @Override
    public ViewSettings getViewSettings()
    {
        return this.getSession();
    }

    @Override
    public ViewRenderer getRenderer()
    {
        return this.getSession();
    }

    @Override
    public ViewTracker getViewTracker()
    {
        return this.getSession();
    }

    @Override
    public ChangeSource getChangeSource()
    {
        return this.getState();
    }

    /** The directories the module's file choosers start in. */
    public UserDirectories getFileContext()
    {
        return getUserDirectories();
    }

    /** The same as {@link #getFileContext()}. */
    public UserDirectories getFileSettings()
    {
        return getFileContext();
    }

    /** The graph overview, which a task asks to draw again. */
    public GraphOverview getGraphControl()
    {
        return getGraphOverview();
    }
}
