package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.support.AxisConfig;
import bratenia.ccma.licman.support.io.tasks.OpenLicenseTask;

import com.google.common.base.Preconditions;

/**
 * Implementation class for the Licman module.
 */
public final class LicmanModule extends AutosaveModule
{
  // Business logic
  /** The license model. */
  private final LicenseData model;
  /** The license management actions. */
  private final LicmanActions actions;
  /** The window for the Licman module. */
  private final LicmanWindow window;
  /** The document status bar. */
  private final BaseStatusBar documents;
  /** The visibility sync object for the licman preferences. */
  private final AxisConfig preferenceSync;

  // Constructors
  /**
   * Create a new instance for the module.
   */
  public LicmanModule()
  {
    // Create the window.
    super(ModuleId.LICMAN);
    // The directory is restored from the last-used preference before any document can be opened.
    setDocumentDirectory(UserDirectories.getDirectory("licman.documentdir.lastused", null, null));
    // The model is created before actions and window because both receive this module in their
    // constructors and read it back.
    model = new LicenseData();
    actions = new LicmanActions(this);
    documents = new BaseStatusBar();
    // The window builds the menu bar, which reads the actions, so actions must already exist.
    window = new LicmanWindow(this);
    preferenceSync = new AxisConfig(this);
  }

  // Methods
  @Override
  public void shutdown()
  {
    // Shut down the preference sync first.
    preferenceSync.dispose();

    // Shutdown the window and all of the components.
    window.dispose();
    // Disposal runs roughly in reverse creation order, with the model last so the views are gone
    // before their data goes.
    documents.dispose();
    actions.dispose();
    model.dispose();

    // Invoke the super shutdown.
    super.shutdown();
  }

  @Override
  public void requestClose()
  {
    // Run the exit action.
    getActions().exitAction.fire();
  }

  /**
   * Shows the window and opens the passed document, if any.
   * <p>
   * This method is assumed to be being invoked from the model thread.
   * @param document A file document to open, or null.
   */
  @Override
  public void openDocument(DocumentBase document)
  {
    // Only checked when assertions are enabled.
    assert(AppContext.getInstance().isModelThread());

    // Show the window.
    getLicmanWindow().show();
    // The same window is shown and brought forward whether or not a document is given.
    getLicmanWindow().toFront();

    // If a file is loaded, add it.
    if (document != null)
    {
      // Only file documents can be opened; any other DocumentBase throws IllegalArgumentException.
      Preconditions.checkArgument(document instanceof FileDocument);
      final FileDocument fileDocument = (FileDocument)document;
      // Loading runs as a submitted task, so the document is not yet open when this method
      // returns.
      submitTask(new OpenLicenseTask(this, fileDocument));
    }
  }

  /**
   * Get the window of the module.
   * This is the module's view.
   * @return The View.
   */
  public LicmanWindow getLicmanWindow()
  {
    return window;
  }

  /**
   * Get the document model for the module.
   * This is the module's data model.
   * @return The data model.
   */
  /** Runs an edit of the licence and records it for undo. */
  @Override
  public void execute(Runnable task)
  {
    super.execute(task);
    // Tasks run while the module is being built come before its actions exist.
    if (getActions() != null)
      getActions().record(task);
  }

  public void apply(Runnable task)
  {
    execute(task);
  }

  public LicenseData getLicenseData()
  {
    return model;
  }

  /**
   * Get the actions of the module.
   * @return The actions.
   */
  public LicmanActions getActions()
  {
    return actions;
  }

  @Override
  public BaseStatusBar getStatusBar()
  {
    return documents;
  }

  @Override
  public ChartDocument getDocumentViewHost()
  {
    // The window serves as both the document host and the view handle.
    return getLicmanWindow();
  }

  @Override
  public DocumentState getDocumentState()
  {
    // The one LicenseData object backs the document state, sidebar state and change source.
    return getLicenseData();
  }

  @Override
  public SidebarActions getSidebarActions()
  {
    // The actions object also serves as the sidebar actions, view settings, renderer and tracker.
    return getActions();
  }

  @Override
  public SidebarState getSidebarState()
  {
    return getLicenseData();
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
  public ChangeSource getChangeSource()
  {
    return getLicenseData();
  }

  @Override
  public ModuleStage getViewHandle()
  {
    return getLicmanWindow();
  }

}
