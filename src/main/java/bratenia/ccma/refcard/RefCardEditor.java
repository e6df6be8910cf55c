/*
 * Assembles the reference card editor module from one compound record as the model, a controller,
 * a status bar, the action set and the window, and answers the AutosaveModule hooks with these
 * parts. User directories come from the override location preference and are kept in a static
 * field that every instance shares. Edits come in through postEdit and are handed to the actions;
 * shutdown disposes the parts before the base class shuts down.
 */
package bratenia.ccma.refcard;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.documents.handles.RefCardHandle;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.refcard.actions.RefCardActions;
import bratenia.ccma.refcard.actions.edits.load.LoadDocumentTask;
import bratenia.ccma.refeditor.model.CompoundRecord;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.undo.UndoableTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Core top-level reference card editor application class.
 *
 */
public final class RefCardEditor extends AutosaveModule
{

	/**
	 * Utility fields
	 *
	 */
	protected static UserDirectories sharedConfig = null;

	/**
	 * Plugin components
	 *
	 */
	private final RefEditorWindow window;
	private final RefCardController controller;
	private final CompoundRecord model;
	private final BaseStatusBar history;
	private final RefCardActions actions;

	/**
	 * Construct a new reference editor module.
	 *
	 */
	public RefCardEditor()
	{
		super(ModuleId.REFEDITOR);
		// Only the first instance reads the preference; later instances reuse the same directories
		// even if the location has changed since.
		if (sharedConfig == null)
		{
			Path customLocation =
				Paths.get(
					Preferences.getString(
						"platform.refcards.override.location"));
			sharedConfig = UserDirectories.forLocation(customLocation);
		}
		setUserDirectories(sharedConfig);
		model = new CompoundRecord();
		controller = new RefCardController(this);
		history = new BaseStatusBar();
		actions = new RefCardActions(this);
		window = new RefEditorWindow(this);
	}

	/**
	 * Shutdown all module components.
	 *
	 */
	@Override
	public void shutdown()
	{
		// Each part is disposed before the base shutdown, with the model last.
		actions.dispose();
		window.dispose();
		history.dispose();
		controller.dispose();
		model.dispose();
		super.shutdown();
	}

	@Override
	public void open(DocumentBase document)
	{
		// Complete session setup, open UIs
		getWindow().show();
		getWindow().toFront();
		// A null document only shows the window and runs no load task.
		if (document != null)
		{
			// Any other document type fails here with IllegalArgumentException.
			Preconditions.checkArgument(
				document instanceof RefCardHandle);
			final RefCardHandle target = (RefCardHandle) document;
			execute(
				new LoadDocumentTask(this, target));
		}
		// The welcome dialog runs as a task through execute, after the load task when there is
		// one.
		execute(
			new UndoableTask(false, false)
			{
				@Override
				public void run()
				{
					new WelcomeDialog(RefCardEditor.this).showDialog();
				}
			});
	}

	@Override
	public void activate()
	{
		// Activation is handled entirely by the controller's activator.
		getController().activator.activate();
	}

	/**
	 * Direct getters
	 *
	 */
	public CompoundRecord getModel() { return model; }
	public RefCardController getController() { return controller; }
	@Override
    public BaseStatusBar getHistory() { return history; }
	public RefEditorWindow getWindow() { return window; }
	@Override
	public RefCardActions getActions() { return actions; }

	/** Runs an edit of the card and keeps it for undo. */
	public void postEdit(UndoableEdit edit) { actions.perform(edit); }

	/**
	 * Adapters to AutosaveModule abstract APIs
	 *
	 */

	@Override
	public AbstractTask createCloseCommand()
	{
		// Closing is built by the action set, which also performs the edits.
		return getActions().createCloseCommand();
	}

	@Override
	protected DocumentSaveTask getSaveTask()
	{
		return super.getSaveTask();
	}

	/**
	 * The window serves as chart document and module stage, the model as document state, sidebar
	 * state and change source, and the controller as sidebar actions, view settings, renderer and
	 * tracker.
	 */
	@Override
	public ChartDocument getChartDocument()
	{
		return getWindow();
	}

	@Override
	public DocumentState getDocumentState()
	{
		return getModel();
	}

	@Override
	public SidebarActions getSidebarActions()
	{
		return getController();
	}

	@Override
	public SidebarState getSidebarState()
	{
		return getModel();
	}

	@Override
	public ViewSettings getViewSettings()
	{
		return getController();
	}

	@Override
	public ViewRenderer getViewRenderer()
	{
		return getController();
	}

	@Override
	public ViewTracker getViewTracker()
	{
		return getController();
	}

	@Override
	public ChangeSource getChangeSource()
	{
		return getModel();
	}

	@Override
	public ModuleStage getModuleStage()
	{
		return getWindow();
	}
}
