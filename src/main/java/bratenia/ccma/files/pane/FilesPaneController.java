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

  /** The same as {@link #getSideBarPane}; a module overrides one of the three. */
  protected SideBarPane getFilesPanePreferences() {
    final Object pane = getFilesPane();
    return pane instanceof SideBarPane ? (SideBarPane) pane : null;
  }

  /** The files pane, where a module names it so. */
  protected Object getFilesPane() { return getSideBarPane(); }

  /**
   * Returns the concrete {@link SideBarPane}.
   * 
   * @return the sidebar pane instance.
   */
  protected SideBarPane getSideBarPane() { return getFilesPanePreferences(); }

  /**
   * Returns the NextPrevFileActions, which also serves as the module's sidebar actions, view
   * settings, renderer and tracker.
   */
  public abstract NextPrevFileActions getNextPrevFileActions();

  /**
   * Allows access to the sidebar actions.
   * 
   * @return the sidebar actions.
   */
  @Override
  public SidebarActions getSidebarActions() {
    return getNextPrevFileActions();
  }

  @Override
  public ViewSettings getViewSettings() {
    return getNextPrevFileActions();
  }

  @Override
  public ViewRenderer getViewRenderer() {
    return getNextPrevFileActions();
  }

  @Override
  public ViewTracker getViewTracker() {
    return getNextPrevFileActions();
  }
}
