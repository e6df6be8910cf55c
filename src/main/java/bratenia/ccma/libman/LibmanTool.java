/*
 * Acts as the library manager module. Its constructor builds the selection model, parser, actions,
 * compound table, set list view, search panel, status bar and window, passing the tool itself to
 * each of them except the selection model, and builds the window last. The cross-module accessors
 * hand these same objects out under platform interfaces: the selection model serves as document
 * state, sidebar state and document view, LibraryActions covers the sidebar actions and view
 * settings, renderer and tracker, and the window is the view host and handle. launch shows the
 * window, then submits a welcome task and an import task. execute runs each task and afterwards
 * records undoable edits. shutdown releases the parts before the base class.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.documents.requests.OpenDocumentRequest;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.d.b.a.batch.CompoundSetDragAction;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.ccma.dialogs.LibraryManagerWelcomeDialog;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.ccma.libman.compoundtable.CompoundTable;
import bratenia.ccma.libman.compoundtable.CompoundTableActions;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import java.nio.file.Path;

public final class LibmanTool extends AutosaveModule
{
    // Attributes
    private final LibManWindow dialog;
    /**
     * Held as settings but returned by getActions, which also backs the sidebar-action,
     * view-settings, renderer and tracker accessors.
     */
    private final LibraryActions settings;
    private final CompoundSelection compoundSetModel;
    /**
     * Returned by getFileHandler; activate defers focus to this table.
     */
    private final CompoundTable fileHandler;
    private final CompoundSetListView compoundSetPanel;
    private final CompoundTableActions actions;
    private final BaseStatusBar statusView;
    private final SearchPanel searchPanel;
    private final Parser parser;

    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------

    public LibmanTool()
    {
        super( ModuleId.LIBMAN );

        // Initialize default file system directory
        setDocumentDirectory( UserDirectories.forKey( "libman.documentdir.lastused", null, null ));

        // The selection model is created before any part that receives this tool, so
        // getCompoundSetModel already returns it if a part asks during construction.
        compoundSetModel = new CompoundSelection();
        parser = new Parser( this );
        settings = new LibraryActions( this );
        fileHandler = new CompoundTable( this );
        actions = new CompoundTableActions( this );
        compoundSetPanel = new CompoundSetListView( this );
        searchPanel = new SearchPanel( this );
        statusView = new LineShape( this );
        // The window is constructed last, after every other part exists.
        dialog = new LibManWindow( this );
    }


    //-----------------------------------------------------------------------------------------
    // Overridden Base Class Implementations
    //-----------------------------------------------------------------------------------------

    @Override
    protected void activate()
    {
        // Activate the panel if the dialog has focus too
        if ( getDialog().isFocused() )
            ((BusyPane) getScene().getRoot()).deferFocus( getFileHandler() );

        // Focus is deferred to the table only while the window itself is focused; base activation
        // always follows.
        super.activate();
    }

    @Override
    public void shutdown()
    {
        // The parts are released first; the set list view is cleared with clearAll rather than
        // disposed.
        settings.dispose();
        searchPanel.dispose();
        actions.dispose();
        fileHandler.dispose();
        compoundSetPanel.clearAll();
        statusView.dispose();
        parser.dispose();

        // The window and the selection model go after the parts that were built around them, and
        // the base shutdown runs last.
        dialog.dispose();
        compoundSetModel.dispose();

        super.shutdown();
    }

    @Override
    public void quit()
    {
        // Trigger the exit action
        getActions().exitAction.execute();
    }

    @Override
    public void launch(final DocumentBase document)
    {
        FxThreads.check(true);

        // Show the dialog before queueing any work
        getDialog().show();
        // The window is shown and raised before either task is submitted.
        getDialog().toFront();

        // Show welcome message
        submit(new AbstractTask( false, false )
        {
            @Override
            public void run()
            {
                super.run();
                // The welcome dialog opens only after the base task's run has returned.
                new LibraryManagerWelcomeDialog( LibmanTool.this ).showDialog();
            }
        });

        // Import the files given with the document request
        submit( new AbstractTask( true, false )
        {
            @Override
            public void run()
            {
                // instanceof is false for null, so a null document or one of another type gives a
                // null request.
                final OpenDocumentRequest request = document instanceof OpenDocumentRequest ? (OpenDocumentRequest)document : null;
                final Path[] paths = request == null ? null : request.getPaths();

                // For example, a request with two paths imports those two files. A null or
                // zero-length path array instead triggers importFiles(null), and only when the
                // compound library has zero compounds.
                if ( paths != null && paths.length > 0 )
                    importFiles(((OpenDocumentRequest)document).getPaths());

                // Without files, import only when the library is empty
                else if ( LibraryDatabase.getCompoundLibrary().getCompoundCount() == 0 )
                    importFiles( null );
            }
        });
    }


    /** Runs the task; an undoable edit is kept for undo once it ran, as the Edit menu's undo needs. */
    @Override
    public void execute(final Runnable task)
    {
        // Every task runs through the base first. Only a task that is an UndoableEdit and reports
        // isUndoable gets a second execute that records it with the actions, so edits that cannot
        // be undone are never recorded.
        super.execute( task );
        if ( task instanceof UndoableEdit && ((UndoableEdit) task).isUndoable() )
            super.execute( () -> getActions().recordEdit( (UndoableEdit) task ));
    }


    //-----------------------------------------------------------------------------------------
    // Import Files
    //-----------------------------------------------------------------------------------------

    public final void importFiles(final Path[] paths)
    {
        // If DialogStage reports the window as blocked, the request is logged and dropped, not
        // retried. Otherwise a CompoundSetDragAction is submitted with the paths, which may be
        // null, as launch does when the library is empty.
        FxThreads.check(true);
        assert(paths == null || paths != null);

        // Skip the import while another dialog blocks the window
        if ( DialogStage.isBlocked( dialog ) )
            Log.log( "WARNING: Skipping request to import files because libman is blocked by another dialog" );
        else
            submit( new CompoundSetDragAction( this, paths ));
    }


    //-----------------------------------------------------------------------------------------
    // Public Accessors
    //-----------------------------------------------------------------------------------------

    public LibManWindow getDialog()
    {
        return dialog;
    }

    public CompoundSelection getCompoundSetModel()
    {
        return compoundSetModel;
    }

    /** The selection model under the name the commands use for it. */
    public CompoundSelection getSelection() { return getCompoundSetModel(); }

    public LibraryActions getActions()
    {
        return settings;
    }

    public CompoundTable getFileHandler()
    {
        return fileHandler;
    }

    public CompoundTableActions getTableActions()
    {
        return actions;
    }

    public CompoundSetListView getCompoundSetPanel()
    {
        return compoundSetPanel;
    }

    public SearchPanel getSearchPanel()
    {
        return searchPanel;
    }


    //-----------------------------------------------------------------------------------------
    // Cross Module Accessors
    //-----------------------------------------------------------------------------------------

    @Override
    public BaseStatusBar getStatusBar()
    {
        return statusView;
    }

    @Override
    public ChartDocument getDocumentViewHost()
    {
        return getDialog();
    }

    @Override
    public DocumentState getDocumentState()
    {
        // The selection model doubles as the document state, as it does for the sidebar state and
        // the document view.
        return getCompoundSetModel();
    }

    @Override
    public bratenia.ccma.sidebar.SidebarActions getSidebarActions()
    {
        return getActions();
    }

    @Override
    public bratenia.ccma.sidebar.SidebarState getSidebarState()
    {
        return getCompoundSetModel();
    }

    @Override
    public ViewSettings getViewSettings()
    {
        return getActions();
    }

    @Override
    public ViewRenderer getViewRenderer()
    {
        return getActions();
    }

    @Override
    public ViewTracker getViewTracker()
    {
        return getActions();
    }

    @Override
    public ChangeSource getDocumentView()
    {
        return getCompoundSetModel();
    }

    @Override
    public ModuleStage getViewHandle()
    {
        // The window doubles as the view handle, as it does for the document view host.
        return getDialog();
    }
}
