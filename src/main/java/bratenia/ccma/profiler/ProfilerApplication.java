package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.command.document.FileDocument;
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
import bratenia.ccma.overlay.OverlaySession;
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
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.ui.spectrum.SpectrumDetailsPane;
import bratenia.ccma.profiler.cache.CacheManager;
import bratenia.ccma.cache.ProfileCache;
import bratenia.ccma.profiler.cache.SpectrumCache;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerOpenTask;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerSaveTask;
import bratenia.ccma.compoundset.CompoundSetListView;
import bratenia.ccma.h.compoundtable.CompoundTable;
import bratenia.ccma.profiler.compoundtable.CompoundTableController;
import bratenia.ccma.h.legend.ModuleLegendFactory;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.h.selection.ProfilerView;
import bratenia.ccma.dialogs2.WelcomeDialog;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Provides the implementation of the profiler application.
 */
public final class ProfilerApplication extends SubLineContext {


    private final ProfilerWindow window;
    private final ProfilerSettings settings;
    private final OverlayLines profilerState;
    private final CompoundTable compoundTable;
    private final CompoundTableController compoundTableController;
    private final ProfilerView profilerView;
    private final CompoundsStatusItem compoundsStatusItem;
    private final GraphOverview graphOverview;
    private final ModuleLegendFactory moduleLegendFactory;
    private final CompoundSetListView compoundSetListView;
    private final ProfilerSelectionBinder selectionBinder;
    private final ProfilerSplitContainer splitContainer;
    private final FilesPanePreferences filesPanePreferences;
    private final SpectrumDetailsPane spectrumDetailsPane;
    private final CacheManager cacheManager;
    private final ProfileCache profileCache;
    private final SpectrumCache spectrumCache;
    private final LineOverlayController lineOverlayController;


    /**
     * Initializes a new instance of this class.
     */
    public ProfilerApplication() {
        // Registers this context under the profiler module id.
        super( ModuleId.PROFILER );

        // Prepare user directories before they can be referenced elsewhere.
        setDocumentDirectory(UserDirectories.create( "profiler.documentdir.lastused",
                "profiler.documentdir.use.standard",
                "profiler.documentdir.standard" ));

        // The state must exist before the caches and controllers below, which read it during
        // construction.
        profilerState = new OverlayLines();
        profileCache = new ProfileCache(this);
        spectrumCache = new SpectrumCache(this);
        lineOverlayController = new LineOverlayController(this);
        cacheManager = new CacheManager(this);
        settings = new ProfilerSettings( this );
        compoundTable = new CompoundTable(this);
        // The compound table is subscribed to selection loads right after it is created, before
        // any document is opened.
        profilerState.getCompoundSelection().addListener(compoundTable);

        // The remaining components take this application in their constructors and may reach
        // earlier fields through getters, so this order has to be kept.
        compoundTableController = new CompoundTableController(this);
        moduleLegendFactory = new ModuleLegendFactory(this);

        compoundSetListView = new CompoundSetListView( this );
        selectionBinder = new ProfilerSelectionBinder( this );
        profilerView = new ProfilerView( this );
        compoundsStatusItem = new CompoundsStatusItem( this );
        filesPanePreferences = new FilesPanePreferences( this );
        // The graph overview is a LineShape instance.
        graphOverview = new LineShape( this );
        spectrumDetailsPane = new SpectrumDetailsPane( this );
        // The details pane is created before the split container, which embeds it.
        splitContainer = new ProfilerSplitContainer( this, spectrumDetailsPane );
        // The window comes last because it may lay out the components built above.
        window = new ProfilerWindow( this );
    }

    @Override
    public void dispose() {

        // Delegates disposed.
        cacheManager.dispose();
        settings.dispose();
        profilerView.dispose();
        selectionBinder.dispose();
        compoundSetListView.dispose();
        graphOverview.dispose();
        moduleLegendFactory.dispose();
        filesPanePreferences.dispose();
        compoundsStatusItem.dispose();
        spectrumDetailsPane.dispose();
        splitContainer.dispose();
        compoundTableController.dispose();
        compoundTable.dispose();
        window.dispose();

        // The profile cache is reset rather than disposed.
        profileCache.reset();
        lineOverlayController.dispose();
        spectrumCache.dispose();

        profilerState.tearDown();
        super.dispose();
    }

    @Override
    public void onStart()  {

        getSettings().userPreferences.apply();

    }

    @Override
    public void open( final DocumentBase document ) {

        // FX threading is enabled before the window is shown.
        FxThreads.setFxEnabled( true );

        window.show();
        window.toFront();



        // A null document opens an empty window; any other document must be a FileDocument,
        // otherwise checkArgument throws.
        if ( document != null ) {
            Preconditions.checkArgument( document instanceof FileDocument );
            final FileDocument fileDoc = (FileDocument)document;
            submitTask(new ProfilerOpenTask(this, fileDoc ));
        }



        // Submitted after the open task, so the unsaved warning and welcome dialog come after any
        // document loading queued ahead of it.
        submitTask(new AbstractTask(false, false){@Override public void run(){
                super.run();
                // Passes the activation flag so the notice can warn when saving is unavailable.
                CannotSaveNotice.warnIfUnsaved(ProfilerApplication.this,AppContext.getInstance().isActivated());
                new WelcomeDialog( ProfilerApplication.this ).showDialog();
            }
          });
    }


    public ProfilerWindow getWindow() {
        return window;
    }


    /**
     * Runs the task, and records it for undo once it has run when it is an undoable edit.
     */
    @Override
    public void execute( final Runnable task ) {
        super.execute( task );
        if ( task instanceof UndoableEdit ) {
            // once it has run (a combined edit learns its undo as it runs), on the FX thread, as it sets the Undo and Redo labels
            whenReady( () -> settings.record( (UndoableEdit) task ) );
        }
    }


    /** Same as {@link #execute(Runnable)}. */
    public void perform( final Runnable task ) {
        execute( task );
    }

    /** Same as {@link #execute(Runnable)}. */
    public void applyAction( final Runnable action ) {
        execute( action );
    }

    /** What runs this profiler's actions and records them for undo: the profiler itself. */
    public ProfilerApplication getActionManager() {
        return this;
    }

    /** The cache that limits recomputation of the profile to the visible range during drags. */
    public ProfileCache getDragTracker() {
        return profileCache;
    }

    /** The cache that holds the profile's sum line. */
    public ProfileCache getSumlineController() {
        return profileCache;
    }

    /** The cache that holds the profile's fit (its concentration solver). */
    public ProfileCache getFitModel() {
        return profileCache;
    }


    /**
     * Returns the application model.
     *
     * @return The application model.
     */
    public OverlayLines getOverlayLines() {
        return profilerState;
    }


    /**
     * Returns the user settings for this application.
     *
     * @return The application settings.
     */
    public ProfilerSettings getSettings() {
        return settings;
    }

    @Override
    public AbstractTask createCloseCommand() {
        return settings.createCloseCommand();
    }


    /**
     * Acquires the view's primary controls.
     *
     * @return The primary controls, never {@code null}.
     */
    public SideBarSplitContainer getSideBarContainer() {
        return splitContainer;
    }


    /**
     * Acquires the legend factory.
     *
     * @return The legend factory, never {@code null}.
     */
    public ModuleLegendFactory getLegendFactory(){ return moduleLegendFactory;}


    /**
     * Acquires the profiler view.
     *
     * @return The profiler view, never {@code null}.
     */
    public ProfilerView getProfilerView(){ return profilerView;}


    /**
     * Acquires the controller for the Compounds pane.
     *
     * @return The Compounds pane's controller, never {@code null}.
     */
    public CompoundTable getCompoundsPane(){
        return compoundTable;
    }


    /**
     * Acquires the controller of the compound table.
     *
     * @return The compound table's controller, never {@code null}.
     */
    public CompoundTableController getCompoundTableController(){
        return compoundTableController;
    }


    /**
     * Acquires the compound set list view.
     *
     * @return The compound set list view, never {@code null}.
     */
    public CompoundSetListView getCompoundsSelector(){ return compoundSetListView;}


    /**
     * Acquires the selection binder.
     *
     * @return The selection binder, never {@code null}.
     */
    public ProfilerSelectionBinder getSelectionBinder(){ return selectionBinder;}


    /**
     * Returns the profile cache.
     *
     * @return The profile cache.
     */
    public ProfileCache getProfileCache(){ return profileCache;}


    /**
     * Returns the areas of the compounds' lines.
     *
     * @return The cache manager.
     */
    public CacheManager getCacheManager(){ return cacheManager;}


    /**
     * Returns the spectrum cache.
     *
     * @return The spectrum cache.
     */
    public SpectrumCache getSpectrumCache(){ return spectrumCache;}


    @Override
    public BaseStatusBar getStatusBar() {
        return compoundsStatusItem;
    }


    @Override
    public GraphOverview getGraphOverview(){ return graphOverview;}


    @Override
    public SideBarPane getFilesPanePreferences(){ return filesPanePreferences;}


    @Override
    protected DocumentSaveTask createSaveTask(){
        // Without activation no save task is returned, so saving is unavailable.
        return AppContext.getInstance().isActivated() ? new ProfilerSaveTask(this) : null;
    }


    @Override
    public SubLineManager getCacheModel(){ return getProfilerView(); }


    @Override
    public ObservableDocument getSubLineModel(){ return getOverlayLines(); }

    @Override
    public OverlayLineManager getDocument() {
        return getProfilerView();
    }


    @Override
    public OverlayState getState(){ return getOverlayLines(); }

    @Override
    public OverlaySession getOverlayPreferences(){ return getSettings(); }

    @Override
    public ChartDocument getChartDocument(){ return getWindow(); }

    @Override
    public DocumentState getDocumentState(){ return getOverlayLines(); }

    @Override
    public ChangeSource getDocumentView(){ return getOverlayLines(); }

    @Override
    public SidebarState getSidebarState(){ return getOverlayLines(); }


    @Override
    public SpectrumPlotCanvas getCacheState(){ return getProfilerView(); }


    @Override
    public GraphState getLineModel(){ return getOverlayLines(); }


    @Override
    public BaseGraphModel getChartContext(){ return getOverlayLines(); }


    @Override
    public ModuleStage getModuleStage(){ return getWindow(); }


    @Override
    public NextPrevFileActions getNextPrevFileActions(){ return getSettings(); }

    @Override
    public SidebarActions getSidebarActions(){ return getSettings(); }

    @Override
    public ViewSettings getViewSettings(){ return getSettings(); }

    @Override
    public ViewRenderer getViewRenderer(){ return getSettings(); }

    @Override
    public ViewTracker getViewTracker(){ return getSettings(); }

    @Override
    public ZoomActions getZoomActions(){ return getSettings(); }


}
