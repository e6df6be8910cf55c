/*
 * Builds the processor module and serves as its context. The constructor creates each UI part,
 * passing it this controller. The many role getters required by SubLineContext are answered by
 * delegating to the processing panel, the overlay-lines processor settings, the menu or the
 * window. Runnables given to execute are split: undoable edits go to the EditManager for undo, and
 * everything else goes to the superclass's task handling. dispose releases the parts and calls the
 * superclass last.
 */
package bratenia.ccma.processor;

import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.files.pane.NextPrevFileActions;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.ui.spectrum.SpectrumDetailsPane;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.welcome.ProcessorWelcomeStep;
import bratenia.ccma.processing.ProcessingPanel;
import bratenia.ccma.histpane.HistoryPanel;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.dashboard.DashboardContainer;
import bratenia.ccma.processor.documents.io.tasks.OpenDocumentTask;
import bratenia.ccma.processor.documents.io.tasks.ProcessorSaveTask;
import bratenia.ccma.processor.ui.actions.file.CloseFileCommand;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Main processor module class.
 */
public final class ProcessorController
    extends SubLineContext
{
    // The main processor window.
    private final ProcessorWindow mainWindow;
    private final ProcessorMenu menu;
    private final OverlayLinesProcessor processorSettings;
    private final ProcessingPanel processingPanel;
    private final GraphOverview graphOverview;
    private final ProcessorPanel statusBar;
    private final ProcessorCellFactory legendFactory;
    private final ProcessorSidebar sidebar;
    private final SideBarPane filesPane;
    private final HistoryPanel historyPanel;
    private final SpectrumDetailsPane detailsPane;
    private final LineColorSettings lineColorSettings;
    private final DashboardContainer dashboard;
    private final ModuletDisableController moduletDisabler;
    /**
     * Created in its field initializer with this, so it exists before the constructor body runs.
     */
    private final EditManager editManager = new EditManager(this);
    /**
     * Reads its on/off state from the "processor.debug.enabled" key.
     */
    private final DebugSettings debugSettings = new DebugSettings("processor.debug.enabled");


    /**
     * Constructs the processor window controller object and initializes the
     * context to use for the container's settings.
     */
    public ProcessorController()
    {
        super(ModuleId.PROCESSOR);
        // The three keys hold the last-used directory, whether the standard directory is used, and
        // the standard directory itself.
        setDirectories(UserDirectories.create("processor.documentdir.lastused",
        	"processor.documentdir.use.standard", "processor.documentdir.standard"));
        // Constructed first, before any part that receives this controller.
        this.processorSettings = new OverlayLinesProcessor();
        this.menu = new ProcessorMenu(this);
        this.moduletDisabler = new ModuletDisableController(this);
        this.lineColorSettings = new LineColorSettings(this);
        this.legendFactory = new ProcessorCellFactory(this);
        this.processingPanel = new ProcessingPanel(this);
        this.statusBar = new ProcessorPanel(this);
        this.dashboard = new DashboardContainer(this);
        this.filesPane = new ProcessorFilesPane(this);
        this.graphOverview = new GraphOverview(this);
        this.historyPanel = new HistoryPanel(this);
        this.detailsPane = new SpectrumDetailsPane(this);
        // Must follow the history and details panes, because it receives both of them.
        this.sidebar = new ProcessorSidebar(this, historyPanel, detailsPane);
        // Constructed last, after every other part exists.
        this.mainWindow = new ProcessorWindow(this);
        
    }

    @Override
    public void dispose()
    {
        // Detached before the parts are disposed.
        this.moduletDisabler.detach();
        this.menu.dispose();
        this.graphOverview.dispose();
        this.filesPane.dispose();
        this.processingPanel.dispose();
        this.legendFactory.dispose();
        this.lineColorSettings.release();
        this.statusBar.dispose();
        this.mainWindow.dispose();
        this.dashboard.dispose();
        this.historyPanel.dispose();
        this.detailsPane.dispose();
        this.sidebar.dispose();
        this.processorSettings.release();

        // Runs after all the parts have been released.
        super.dispose();
    }

    @Override
    public AbstractTask createCloseCommand()
    {
        return new CloseFileCommand(this, true);
    }

    @Override
    public void close()
    {
        // Closing is delegated to the menu's exit action rather than being done here.
        this.getMenu().exitAction.execute();
    }

    @Override
    public void open(DocumentBase theDocument)
    {
        // Must be called on the JavaFX thread. The window is shown and raised before any document
        // work is queued.
        FxThreads.requireFxThread(true);
        getWindow().show();
        getWindow().toFront();
        
        // A null document only shows the window. A document of any other type than
        // ProcessorDocument fails the argument check with an IllegalArgumentException.
        if (theDocument != null)
        {
            Preconditions.checkArgument(theDocument instanceof ProcessorDocument);
            final ProcessorDocument doc = (ProcessorDocument)theDocument;
            runTask(new OpenDocumentTask(this, doc));
        }
        
        // Submitted after the open task, if there is one. It shows the cannot-save notice for the
        // current activation state and then starts the welcome step.
        final AbstractTask onOpen = new AbstractTask(false, false)
        {
            @Override
            public void run()
            {
                // super.run runs first, before the notice and the welcome step.
                super.run();
                CannotSaveNotice.show(ProcessorController.this, AppContext.getInstance().isActivated());
                new ProcessorWelcomeStep(ProcessorController.this).start();
            }
        };
        
        runTask(onOpen);
    }
    
    
    public ProcessorWindow getWindow()
    {
        return this.mainWindow;
    }

    /**
     * @return The menu of this processor controller.
     */
    public ProcessorMenu getMenu()
    {
        return this.menu;
    }

    public OverlayLinesProcessor getProcessorSettings()
    {
        return this.processorSettings;
    }

    /** Another name the tools use for the processor settings. */
    public OverlayLinesProcessor getOverlayProcessor()
    {
        return getProcessorSettings();
    }

    /** The user's mouse interaction with the processing chart. */
    public SpectrumPlotCanvas.Interaction getInteraction()
    {
        return getProcessingPanel().getInteraction();
    }

    /** Runs the code now, on the JavaFX thread when it is a task meant for that thread. */
    public void runNow(final Runnable code)
    {
        // Only AbstractTasks flagged as FX tasks go through FxThreads.runAndWait. Any other
        // runnable, including a non-FX AbstractTask, runs directly on the calling thread.
        if (code instanceof AbstractTask && ((AbstractTask) code).isFxTask())
            FxThreads.runAndWait(code);
        else
            code.run();
    }

    /** The Processor's menu actions. */
    @Override
    public ProcessorMenu getActions()
    {
        return getMenu();
    }

    /** The undo manager of the processing tools' edits. */
    public EditManager getEditManager()
    {
        return this.editManager;
    }

    /** Runs the edit and keeps it for undo (see {@link EditManager#addEdit}). */
    public void addEdit(final UndoableEdit edit)
    {
        this.editManager.addEdit(edit);
    }

    /** Runs the task after those queued; an undoable edit, such as a menu's effect change, is kept for undo. */
    @Override
    public void execute(final Runnable task)
    {
        // An UndoableEdit that reports itself as not undoable falls through to the superclass like
        // any ordinary runnable.
        if (task instanceof UndoableEdit && ((UndoableEdit) task).isUndoable())
            addEdit((UndoableEdit) task);
        else
            super.execute(task);
    }

    /** Same as {@link #addEdit}. */
    public void runUndoable(final UndoableEdit edit)
    {
        addEdit(edit);
    }

    /** The Processor's debug switch, which the tools read besides the application's debug mode. */
    public DebugSettings getDebugSettings()
    {
        return this.debugSettings;
    }

    public SideBarSplitContainer getSidebar()
    {
        return this.sidebar;
    }

    @Override
    public BaseStatusBar getStatusBar()
    {
        return this.statusBar;
    }

    @Override
    protected SideBarPane getSideBarPane()
    {
        return this.filesPane;
    }

    @Override
    public GraphOverview getGraphOverview()
    {
        return this.graphOverview;
    }

    public ProcessorCellFactory getLegendFactory()
    {
        return this.legendFactory;
    }

    public ProcessingPanel getProcessingPanel()
    {
        return this.processingPanel;
    }

    /**
     * @return the dashboard container
     */
    public DashboardContainer getDashboard()
    {
        return this.dashboard;
    }

    @Override
    protected DocumentSaveTask createSaveTask()
    {
        // The result is null when the application is not activated. A ProcessorSaveTask is created
        // only when it is.
        final DocumentSaveTask newTask;
        final AppContext context = AppContext.getInstance();
        if (context.isActivated())
        {
            newTask = new ProcessorSaveTask(this);
        }
        else
        {
            newTask = null;
        }
        return newTask;
    }

    /**
     * Most context roles are delegated to a few modules. The processing panel, processor settings and
     * menu each fill several of the interfaces below.
     */
    @Override
    public SubLineManager getCacheModel()
    {
        // The processing panel answers for the cache model, the document and the cache state.
        return getProcessingPanel();
    }

    @Override
    public ObservableDocument getSubLineModel()
    {
        // The processor settings answer for the sub-line model, the overlay state, the line model,
        // the chart context, the document state, the sidebar state and the document view.
        return getProcessorSettings();
    }

    @Override
    public OverlayLineManager getDocument()
    {
        return getProcessingPanel();
    }

    @Override
    public OverlayState getState()
    {
        return getProcessorSettings();
    }

    @Override
    public OverlayActions getOverlayActions()
    {
        // The menu answers for the overlay, zoom, next/previous-file and sidebar actions, and for
        // the view settings, renderer and tracker.
        return getMenu();
    }

    @Override
    public GraphState getLineModel()
    {
        return getProcessorSettings();
    }

    @Override
    public SpectrumPlotCanvas getCacheState()
    {
        return getProcessingPanel();
    }

    @Override
    public ZoomActions getZoomActions()
    {
        return getMenu();
    }

    @Override
    public BaseGraphModel getChartContext()
    {
        return getProcessorSettings();
    }

    @Override
    public NextPrevFileActions getNextPrevFileActions()
    {
        return getMenu();
    }

    @Override
    public ChartDocument getChartDocument()
    {
        // The window serves as both the chart document and the module stage.
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getProcessorSettings();
    }

    @Override
    public SidebarActions getSidebarActions()
    {
        return getMenu();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getProcessorSettings();
    }

    @Override
    public ViewSettings getViewSettings()
    {
        return getMenu();
    }

    @Override
    public ViewRenderer getViewRenderer()
    {
        return getMenu();
    }

    @Override
    public ViewTracker getViewTracker()
    {
        return getMenu();
    }

    @Override
    public ChangeSource getDocumentView()
    {
        return getProcessorSettings();
    }

    @Override
    public ModuleStage getModuleStage()
    {
        return getWindow();
    }

}
