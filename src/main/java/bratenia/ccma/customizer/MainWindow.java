/*
 * Builds and owns the parts of the customizer module, handing each one this context so that the
 * parts reach one another through its getters. Most interface getters are aliases that return one
 * of a few shared objects, so a change in the store is seen alike through getModel, getGraphState,
 * getDocumentState and the others. open() shows the window and queues an import task, then a
 * follow-up task that warns about unsaved work and shows the welcome dialog. execute() sends
 * imports through runTask and wraps undoable tasks so that actions records them after they have
 * run.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.files.pane.NextPrevFileActions;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.app.workspace.overlay.OverlayOptions;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.clusterview.CompoundLineRoot;
import bratenia.ccma.dialog2.WelcomeDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.b.selection.SelectionSync;
import bratenia.ccma.b.selection.SpectrumUpdater;
import bratenia.ccma.customizer.selection.StatusBar;
import bratenia.ccma.gui.commands.edit.fileimport.CompoundFileImportTask;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.ccma.customizer.selection.tasks.fileimport.SaveDocumentTask;
import bratenia.utils.events.FxThreads;
import bratenia.ccma.customizer.ui.commands.file.CompoundFileCloseTask;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Context for the customizer module. Most context interfaces are served by a few parts: store for
 * state and document, actions for the actions and view settings, lineRoot for lines and the plot
 * canvas, window for the chart document and stage.
 */
public final class MainWindow extends SubLineContext {

    private final CustomizerWindow window;
    private final CustomizerActions actions;
    private final OverlayLinesCustomizer store;
    private final CompoundLineRoot lineRoot;
    private final GraphOverview overview;
    private final LegendHeaderFactory legend;
    private final Viewer viewer;
    private final SelectionStatusBar selectionStatusBar;
    private final SideBarPane filesPane;
    private final SpectrumUpdater spectrumUpdater;
    private final SelectionSync selectionSync;
    private final LegendColorPanel legendColorPanel;
    private final StatusBar actionState;

    /**
     * Each part receives this while the constructor is still running, so any field assigned
     * further down is still null if a part reads it from its own constructor.
     */
    public MainWindow() {
        super(ModuleId.CUSTOMIZER);
        setDocumentDirectory(UserDirectories.fromPreferences(
                "customizer.documentdir.lastused",
                "customizer.documentdir.use.standard",
                "customizer.documentdir.standard"));
        store = new OverlayLinesCustomizer();
        actions = new CustomizerActions(this);
        legendColorPanel = new LegendColorPanel(this);
        legend = new LegendHeaderFactory(this);
        lineRoot = new CompoundLineRoot(this);
        selectionStatusBar = new SelectionStatusBar(this);
        filesPane = new LastDirFilesPane(this);
        overview = new UndoManager(this);
        viewer = new Viewer(this);
        window = new CustomizerWindow(this);

        spectrumUpdater = new SpectrumUpdater(this);
        selectionSync = new SelectionSync(this);
        actionState = new StatusBar(this);
        // A compound shown without a file (new or imported) is open too: its legend shows before a save
        store.addListener(change -> { if (store.getFile() == null) notifyFileLoaded(null); }, OverlayLinesCustomizer.ChangeType.COMPOUND);
    }

    @Override
    public void dispose() {
        // Teardown is not the exact reverse of construction: actionState, selectionSync and
        // spectrumUpdater go first, and store is released after every other part, just before
        // super.dispose().
        actionState.dispose();
        selectionSync.dispose();
        spectrumUpdater.dispose();
        overview.dispose();
        filesPane.dispose();
        lineRoot.dispose();
        legend.dispose();
        legendColorPanel.dispose();
        actions.dispose();
        selectionStatusBar.dispose();
        viewer.dispose();
        window.dispose();
        store.dispose();
        super.dispose();
    }

    @Override
    public AbstractTask createCloseCommand() {
        return new CompoundFileCloseTask(this, true);
    }

    @Override
    public void quit() {
        // Quitting is delegated to firing exitAction, so whatever that action does on exit also
        // applies when the module is asked to quit.
        getActions().exitAction.fire();
    }

    @Override
    public void open(DocumentBase document) {
        FxThreads.setImplicitExit(true);

        // The window is shown and raised before any task is queued, also when document is null.
        getWindow().show();
        getWindow().toFront();
        if (document != null) {
            // Any other kind of DocumentBase fails here with Guava's IllegalArgumentException
            // before a task is queued.
            Preconditions.checkArgument(document instanceof FileDocument);
            FileDocument fileDocument = (FileDocument)document;
            if (fileDocument.hasPath()) {
                Path path = document.getPath();
                FileImportTask importTask;
                // Paths matched by FileType.CCA get a CompoundFileImportTask; any other path, and
                // a FileDocument without a path, get a plain FileImportTask, while a null document
                // gets FileImportTask.createDefault.
                if (FileType.CCA.matches(path)) {
                    importTask = new CompoundFileImportTask(this, fileDocument);
                } else {
                    importTask = new FileImportTask(this, fileDocument);
                }
                runTask(importTask);
            } else {
                runTask(new FileImportTask(this, fileDocument));
            }
        } else {
            runTask(FileImportTask.createDefault(this));
        }

        // Handed to runTask after the import task; its run() calls super.run() first, then shows
        // the unsaved-work notice, passing whether AppContext reports activation, and then the
        // welcome dialog.
        runTask(new AbstractTask(false, false) {
            @Override
            public void run() {
                super.run();
                CannotSaveNotice.warnIfUnsaved(
                        MainWindow.this,
                        AppContext.getInstance().isActivated());
                new WelcomeDialog(MainWindow.this).showDialog();
            }
        });
    }

    public CustomizerWindow getWindow() {
        return window;
    }

    public OverlayLinesCustomizer getStore() {
        return store;
    }

    public CustomizerActions getActions() {
        return actions;
    }

    /**
     * getStore, getCustomizer, getLinesCustomizer, getOverlayCustomizer, getOverlayLinesCustomizer
     * and getModel all return the same store, just as getCompoundLineRoot, getGraphView and
     * getWidgetPane all return lineRoot.
     */
    public OverlayLinesCustomizer getCustomizer() { return store; }
    public SideBarSplitContainer getSideBarContainer() { return viewer; }
    public GraphOverview getOverview() { return overview; }
    public SpectrumPlotCanvas getWidgetPane() { return lineRoot; }
    public CompoundLineRoot getCompoundLineRoot() { return lineRoot; }
    public CompoundLineRoot getGraphView() { return lineRoot; }
    public CustomizerWindow getCustomizerWindow() { return window; }
    public ModuleStage getDialogOwner() { return getDialogStage(); }
    /**
     * The command manager and job queue are this context itself, and the three command methods
     * below all go through execute(), so they share its undo recording.
     */
    public MainWindow getCommandManager() { return this; }
    public MainWindow getJobQueue() { return this; }
    public void executeCommand(final Runnable command) { execute(command); }
    public void applyCommand(final Runnable command) { execute(command); }
    public void runCommand(final Runnable command) { execute(command); }

    /** Runs the task, and once it has run keeps it for undo when it is an edit of the compound that was not cancelled and did not fail. */
    @Override
    public void execute(final Runnable task) {
        // Import tasks are never wrapped and never recorded for undo.
        if (task instanceof FileImportTask) {
            runTask(task); // on the module's thread, as open() runs it: reading asks in dialogs
        } else if (actions != null && task instanceof AbstractTask && ((AbstractTask) task).isUndoable()) {
            // The wrapper copies the task's isFxTask value and calls actions.record only after
            // task.run() returns, so a task whose run() throws is never recorded.
            super.execute(new AbstractTask(((AbstractTask) task).isFxTask(), false) {
                @Override
                public void run() {
                    task.run();
                    actions.record(task);
                }
            });
        } else {
            super.execute(task);
        }
    }
    public OverlayLinesCustomizer getLinesCustomizer() { return store; }
    public OverlayLinesCustomizer getOverlayCustomizer() { return store; }
    public OverlayLinesCustomizer getOverlayLinesCustomizer() { return store; }
    @Override
    public OverlayLinesCustomizer getModel() { return store; }

    @Override
    public BaseStatusBar getStatusBar() {
        // The status bar contract is served by selectionStatusBar, not by the actionState field.
        return selectionStatusBar;
    }

    @Override
    protected SideBarPane getFilesPane() {
        // filesPane holds the LastDirFilesPane built in the constructor.
        return filesPane;
    }

    public SideBarSplitContainer getViewer() {
        return viewer;
    }

    public LegendHeaderFactory getLegendFactory() {
        return legend;
    }

    @Override
    public GraphOverview getGraphOverview() {
        // The overview field holds an UndoManager, exposed here as the graph overview.
        return overview;
    }

    @Override
    protected DocumentSaveTask createSaveTask() {
        // No save task exists unless AppContext reports activation; in that case this returns
        // null.
        return AppContext.getInstance().isActivated() ? new SaveDocumentTask(this) : null;
    }

    @Override
    public SubLineManager getSubLineManager() {
        // lineRoot also serves as the overlay-line manager and the plot canvas.
        return getCompoundLineRoot();
    }

    /**
     * store also serves as observable document, overlay state, graph state, chart context,
     * document state, sidebar state and change source.
     */
    @Override
    public ObservableDocument getObservableDocument() {
        return getStore();
    }

    @Override
    public OverlayLineManager getOverlayLineManager() {
        return getCompoundLineRoot();
    }

    @Override
    public OverlayState getOverlayState() {
        return getStore();
    }

    /**
     * actions also serves as overlay options, zoom actions, next/previous file actions, sidebar
     * actions, view settings, view renderer and view tracker.
     */
    @Override
    public OverlayOptions getOverlayOptions() {
        return getActions();
    }

    @Override
    public GraphState getGraphState() {
        return getStore();
    }

    @Override
    public SpectrumPlotCanvas getSpectrumPlotCanvas() {
        return getCompoundLineRoot();
    }

    @Override
    public ZoomActions getZoomActions() {
        return getActions();
    }

    @Override
    public BaseGraphModel getChartContext() {
        return getStore();
    }

    @Override
    public NextPrevFileActions getNextPrevFileActions() {
        return getActions();
    }

    /**
     * window serves as both the chart document and the module stage.
     */
    @Override
    public ChartDocument getChartDocument() {
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState() {
        return getStore();
    }

    /** Without a file, the document is open while a compound is shown (see the constructor). */
    @Override
    protected void notifyFileLoaded(final DocumentState.DocumentFile file) {
        // The constructor's listener calls this with null on each COMPOUND change while the store
        // has no file; when a compound is shown, notifyFileOpened(null) replaces the superclass
        // handling, while a null file with no compound, or any real file, goes to super.
        if (file == null && store.getCompound() != null)
            notifyFileOpened(file);
        else
            super.notifyFileLoaded(file);
    }

    @Override
    public SidebarActions getSidebarActions() {
        return getActions();
    }

    @Override
    public SidebarState getSidebarState() {
        return getStore();
    }

    @Override
    public ViewSettings getViewSettings() {
        return getActions();
    }

    @Override
    public ViewRenderer getViewRenderer() {
        return getActions();
    }

    @Override
    public ViewTracker getViewTracker() {
        return getActions();
    }

    @Override
    public ChangeSource getChangeSource() {
        return getStore();
    }

    @Override
    public ModuleStage getModuleStage() {
        return getWindow();
    }
}
