package bratenia.ccma.files.pane;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;

public abstract class FilesPaneController extends AutosaveModule {

  public FilesPaneController(ModuleId moduleId) {
    super(moduleId);
  }

  /** Opens the file the sidebar's open command reads, in this module, as File > Open does. */
  public void openDocument(DocumentPaneBase opener) {
    execute(opener);
  }

  /**
   * Returns the concrete {@link SideBarPane}.
   * 
   * @return the sidebar pane instance.
   */
  protected SideBarPane registerListeners() { return getFilesPanePreferences(); }

  /** The same as {@link #registerListeners}; a module overrides one of them. */
  protected SideBarPane getFilesPanePreferences() {
    final Object pane = getFilesPane();
    return pane instanceof SideBarPane ? (SideBarPane) pane : null;
  }

  /** The files pane, where a module names it so (the Profiler's is its legend factory). */
  protected Object getFilesPane() { return getSideBarPane(); }

  /** The same as {@link #registerListeners}; a module overrides one of the three. */
  protected SideBarPane getSideBarPane() { return registerListeners(); }

  /**
   * Despite its name, this returns the NextPrevFileActions, which also serves as the module's
   * sidebar actions, view settings, renderer and tracker.
   */
  public NextPrevFileActions unregisterListeners() { return getNextPrevFileActions(); }

  /** The same as {@link #unregisterListeners}; a module overrides one of the two. */
  public NextPrevFileActions getNextPrevFileActions() { return unregisterListeners(); }

  /**
   * Allows access to the sidebar actions.
   * 
   * @return the sidebar actions.
   */
  @Override
  public SidebarActions getSidebarActions() {
    return unregisterListeners();
  }

  @Override
  public ViewSettings getViewSettings() {
    return unregisterListeners();
  }

  @Override
  public ViewRenderer getViewRenderer() {
    return unregisterListeners();
  }

  @Override
  public ViewTracker getViewTracker() {
    return unregisterListeners();
  }
}
