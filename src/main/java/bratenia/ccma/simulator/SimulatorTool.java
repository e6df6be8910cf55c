/*
 * Serves as the context of the simulator module. The constructor builds the settings store,
 * actions, panes, status bar, undo support, window, range updater and document binder, and hands
 * each of them this tool. Most context getters return one of four objects: the pane, the store,
 * the actions or the window. open shows the window, submits a load task and then a task that shows
 * notices. execute sends undoable edits to the undo support. Document listeners learn of
 * simulation changes through a store listener, which is attached only while at least one document
 * listener is registered.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.engine.events.DocumentEvent;
import bratenia.ccma.core.engine.events.DocumentListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.documents.requests.SimulationRequest;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.files.pane.NextPrevFileActions;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.core.module.graph.undo.UndoSupport;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.rangeupdate.AutoRangeUpdater;
import bratenia.ccma.simulator.document.DocumentBinder;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.ccma.simulator.document.sample.io.SimulationSaveTask;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.jvalues.dragger.SimulatorPane;
import bratenia.ccma.spindef.dialog.WelcomeDialog;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.utils.events.FxThreads;
import bratenia.ccma.simulator.commands.general.file.CloseSimulationCommand;
import bratenia.utils.task.AbstractTask;

import bratenia.ccma.common.gui.overlay.StateUpdaterBase;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main class for the simulator tool. It gives access to the various
 * components of the simulator tool, which are all created in the constructor.
 */
public final class SimulatorTool extends SubLineContext implements EditorContext
{
    ///////////////////////////////////////////////////////////////////////////
    //                           FIELDS                                      //
    ///////////////////////////////////////////////////////////////////////////
    
    private final OverlayLinesSettings store;
    
    private final SideBarPane filesPane;
    private final SpinSystemStatusItem statusBar;
    private final LegendHeaderFactory legendFactory;
        
    private final SimulatorPane simulatorPane;
    private final UndoSupport undoManager;
    
    private final DocumentBinder documentBinder;
    private final AutoRangeUpdater rangeUpdater;
    private final SimulatorActions actions;
    
    private final SimulatorWindow window;
    private final LineShape sideBars;
    private final OverlayLinesColorSettings colorSettings;
    /**
     * Null until getGraphOverview first builds it, so dispose checks it before disposing.
     */
    private GraphOverview overview;
    /**
     * Copy-on-write: a listener added or removed during a notification does not change the pass
     * that is under way.
     */
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    /**
     * The last simulation reported to listeners. It is compared by identity, so a new but equal
     * simulation object still counts as a change.
     */
    private Simulation shownSimulation;
    /** Tells the document listeners when the store shows another simulation. */
    private final StateListener simulationWatcher = change -> {
        final Simulation shown = getStore().getSpinSystem();
        if (shown != shownSimulation) {
            shownSimulation = shown;
            // From null to A gives OPENED, and from A to null gives CLOSED. From A to B gives only
            // OPENED, with no CLOSED for A.
            final DocumentEvent event = new DocumentEvent(this, shown == null ? DocumentEvent.Kind.CLOSED : DocumentEvent.Kind.OPENED);
            documentListeners.forEach(listener -> listener.documentChanged(event));
            // The null call goes through the notifyFileLoaded override below, which calls
            // notifyFileOpened when the store holds a document.
            if (getStore().getFile() == null)
                notifyFileLoaded(null); // one without a file (File > New, the module's first) is opened or closed too
        }
    };
    
    
    ///////////////////////////////////////////////////////////////////////////
    //                         CONSTRUCTOR                                   //
    ///////////////////////////////////////////////////////////////////////////
    
    /***************************************************************************
     * Creates an instance of the simulator tool
     **************************************************************************/
    public SimulatorTool()
    {
        super(ModuleId.SIMULATOR);
        
        // The starting folder for documents comes from three preference keys: last used, whether
        // to use the standard folder, and the standard folder.
        setDocumentDirectory(UserDirectories.fromPreferences(
                "simulator.documentdir.lastused",
                "simulator.documentdir.use.standard",
                "simulator.documentdir.standard"));

        // The store is assigned before anything else receives this tool, so getStore and getModel
        // do not return null if one of the constructors below calls them.
        store = new OverlayLinesSettings();
        
        actions = new SimulatorActions(this);
        
        legendFactory = new LegendHeaderFactory (this);
        colorSettings = new OverlayLinesColorSettings(this);
        simulatorPane = new SimulatorPane(this);
        statusBar = new SpinSystemStatusItem(this);
                
        filesPane = new SimulatorFilesPane(this);
        // An ActionStateUpdater. execute checks whether it is a StateUpdaterBase before pushing
        // edits to it.
        undoManager = new ActionStateUpdater(this);
        sideBars = new LineShape(this);
        
        // The window is built after the panes, status bar and side bars it may request, so those
        // getters already return objects.
        window = new SimulatorWindow(this);
        rangeUpdater = new AutoRangeUpdater(this);
        documentBinder = new DocumentBinder (this);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //                       INTERFACE METHODS                               //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void dispose()
    {
        // The store is disposed after every component that was handed this tool, and the overview
        // only if it was created.
        documentBinder.dispose();
        rangeUpdater.dispose();
        actions.dispose();
        undoManager.dispose();
        filesPane.dispose();
        simulatorPane.dispose();
        legendFactory.dispose();
        colorSettings.dispose();
        
        statusBar.dispose();
        if (overview != null) overview.dispose();
        window.dispose();
        sideBars.dispose();
        
        store.dispose();
        
        super.dispose();
    }
    
    @Override
    public AbstractTask createCloseCommand()
    {
        return new CloseSimulationCommand(this, true);
    }

    @Override
    public void requestClose()
    {
        // Closing goes through the exit action rather than closing the window directly.
        getSimulatorActions().exitAction.execute();
    }
    
    @Override
    public void open(DocumentBase selection)
    {
        // open must run on the FX thread, and this check comes before any window call.
        FxThreads.checkFxThread(true);

        // Always show the main window
        getWindow().show();
        getWindow().toFront();

        if (selection != null)
        {
            // A selection that is not a SimulationRequest fails with IllegalArgumentException
            // before anything is submitted. A null selection loads the default simulation instead.
            Preconditions.checkArgument(selection instanceof SimulationRequest);
            submit(new SampleSimulation(this, (SimulationRequest)selection));
        }
        else
        {
            submit(SampleSimulation.createDefault(this));
        }

        // Show the cannot save notice and the welcome dialog
        submit(new AbstractTask(false, false)
        {
            @Override
            public void run()
            {
                super.run();
                
                CannotSaveNotice.warnIfUnsaved(SimulatorTool.this, AppContext.getInstance().isRestrictedMode());
                
                new WelcomeDialog(SimulatorTool.this).showDialog();
            }
        });
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //                     PUBLIC METHODS                                    //
    ///////////////////////////////////////////////////////////////////////////
    
    public SimulatorWindow getWindow()
    {
        return window;
    }    
    
    /** The store, as the editing actions (and the sidebar context) see it. */
    @Override
    public OverlayLinesSettings getModel()
    {
        return store;
    }

    /** Runs the task; an undoable edit goes through the undo support, which keeps its reverse. */
    @Override
    public void execute(Runnable task)
    {
        // The task is pushed to the undo support only when it is an UndoableEdit, isUndoable
        // returns true, the updater is a StateUpdaterBase and its isHanding is false for this
        // task. In any other case it runs through super.execute.
        if (task instanceof UndoableEdit && ((UndoableEdit) task).isUndoable() && undoManager instanceof StateUpdaterBase
                && !((StateUpdaterBase) undoManager).isHanding(task))
            undoManager.push((UndoableEdit) task);
        else
            super.execute(task);
    }

    /** Opens the simulation the task reads, as the recent-files menu hands it over. */
    public void openDocument(SampleSimulation task)
    {
        // Follows the same routing as execute, so an undoable load task is also pushed to the undo
        // support.
        execute(task);
    }

    /** Runs the command here, as {@link #execute(Runnable)} does. */
    public void executeCommand(Runnable command)
    {
        execute(command);
    }

    /** Where refused or recorded edits are pushed: the action state updater. */
    public UndoSupport getUndoStack()
    {
        // Returns the same object as getUndoSupport: the updater built in the constructor.
        return getUndoSupport();
    }

    /** The side bars around the graph. */
    public SideBarSplitContainer getSideBarContainer()
    {
        return sideBars;
    }

    /** The overview of the whole spectrum beside the spin system selector; made when first asked for. */
    public GraphOverview getGraphOverview()
    {
        // Built on the first call and reused afterwards. dispose releases it only if it was built.
        if (overview == null)
        {
            overview = new GraphOverview(this);
        }
        return overview;
    }

    public SimulatorActions getSimulatorActions()
    {
        return actions;
    }       

    public OverlayLinesSettings getStore()
    {
        return store;
    }
    
    public SimulatorPane getSimulatorPane()
    {
        return simulatorPane;
    }

    @Override
    protected SideBarPane getSideBarPane()
    {
        return filesPane;
    }

    @Override
    public UndoSupport getUndoSupport()
    {
        return undoManager;
    }

    @Override
    public void addDocumentListener(DocumentListener listener)
    {
        // For the first listener, the method records the current simulation so that the watcher
        // reports only later changes, and it watches only SIMULATION changes.
        if (documentListeners.isEmpty())
        {
            shownSimulation = store.getSpinSystem();
            store.addStateListener(simulationWatcher, OverlayLinesSettings.ChangeType.SIMULATION);
        }
        // Adding the same listener twice stores it twice, so it is notified twice.
        documentListeners.add(listener);
    }

    @Override
    public void removeDocumentListener(DocumentListener listener)
    {
        // A listener that was never added leaves the watcher attached. The watcher is detached
        // only when the last listener is removed.
        if (documentListeners.remove(listener) && documentListeners.isEmpty())
        {
            store.removeStateListener(simulationWatcher);
        }
    }

    public LegendHeaderFactory getLegendFactory()
    {
        return legendFactory;
    }

    /** A simulation shown without a file (File > New, the module's first) is open: the legend and the difference line come with it. */
    @Override
    protected void notifyFileLoaded(final DocumentState.DocumentFile file)
    {
        // A null file with a document in the store goes to notifyFileOpened(null). A real file, or
        // an empty store, goes to the default handling.
        if (file == null && store.hasDocument())
            notifyFileOpened(file);
        else
            super.notifyFileLoaded(file);
    }

    /*******************************************************************************************************************
     * Returns the save task if applicable.
     * 
     * @return the save task, or null if none
     ******************************************************************************************************************/
    @Override
    protected DocumentSaveTask createSaveTask()
    {
        // A save task is created only in restricted mode; otherwise this returns null.
        if (AppContext.getInstance().isRestrictedMode())
        {
            return new SimulationSaveTask(this);
        }
        return null;
    }

    /**
     * From here on, each context getter returns the pane, the store, the actions or the window,
     * except getStatusBar, which returns its field.
     */
    @Override
    public SubLineManager getCacheModel()
    {
        return getSimulatorPane();
    }

    @Override
    public ObservableDocument getSubLineModel()
    {
        return getStore();
    }

    @Override
    public OverlayLineManager getDocument()
    {
        return getSimulatorPane();
    }

    @Override
    public OverlayState getState()
    {
        return getStore();
    }

    @Override
    public OverlayActions getOverlayActions()
    {
        return getSimulatorActions();
    }

    @Override
    public GraphState getLineModel()
    {
        return getStore();
    }

    /**
     * The cache state is the simulator pane, the same object as getCacheModel and getDocument.
     */
    @Override
    public SpectrumPlotCanvas getCacheState()
    {
        return getSimulatorPane();
    }

    @Override
    public ZoomActions getZoomActions()
    {
        return getSimulatorActions();
    }

    @Override
    public BaseGraphModel getChartContext()
    {
        return getStore();
    }

    @Override
    public NextPrevFileActions getFileActions()
    {
        return getSimulatorActions();
    }

    /**
     * The document window and the module stage (see getModuleStage) are the same window object.
     */
    @Override
    public ChartDocument getDocumentWindow()
    {
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getStore();
    }

    @Override
    public SidebarActions getSidebarActions()
    {
        return getSimulatorActions();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getStore();
    }

    /**
     * The status bar item built in the constructor, and disposed by dispose before the window.
     */
    @Override
    public BaseStatusBar getStatusBar()
    {
        return statusBar;
    }

    @Override
    public ViewSettings getViewSettings()
    {
        return getSimulatorActions();
    }

    @Override
    public ViewRenderer getViewRenderer()
    {
        return getSimulatorActions();
    }

    @Override
    public ViewTracker getViewTracker()
    {
        return getSimulatorActions();
    }

    @Override
    public ChangeSource getDocumentView()
    {
        return getStore();
    }

    /**
     * The simulator window, so stage-level callers reach the same window that open shows.
     */
    @Override
    public ModuleStage getModuleStage()
    {
        return getWindow();
    }
}
