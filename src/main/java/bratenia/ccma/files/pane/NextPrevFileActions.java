/*
 * Supplies the files pane's Next and Previous actions and keeps their enabled state current. Each
 * action asks the sidebar pane for the next or previous file entry and runs a LoadFileTask for its
 * absolute path through the controller. Listeners on the pane's path property and item list call
 * update. The listeners are attached in a callback handed to the controller's notifyListeners and
 * removed on dispose. update enables the actions only when the document is editable and its
 * read-only file is one of the pane's entries.
 */
package bratenia.ccma.files.pane;

import static bratenia.ccma.messages.CommonMessages.filesPaneOpenNextFileActionHotKey$;
import static bratenia.ccma.messages.CommonMessages.filesPaneOpenNextFileActionName$;
import static bratenia.ccma.messages.CommonMessages.filesPaneOpenPrevFileActionHotKey$;
import static bratenia.ccma.messages.CommonMessages.filesPaneOpenPrevFileActionName$;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;

/**
 * A class which manages the actions to be performed in the Sidebar Files Pane.
 */
public class NextPrevFileActions extends SidebarActions {

  private FilesPaneController controller = null;

  public final MenuAction openNextAction = MenuActionBuilder.create().name(filesPaneOpenNextFileActionName$)
      .icon("/graphics/icons/common/filespane/24x24/open.next.png")
      .hotKey(filesPaneOpenNextFileActionHotKey$).onAction((EventHandler) event -> {
        // getNextItem walks forward from the current document's entry, wrapping past the end and
        // skipping directories.
        FileLocation current = controller.getSideBarPane().getNextItem();
        controller.runTask(new LoadFileTask(controller, (current.getAbsolutePath())));
      }).build();

  public final MenuAction openPrevAction = MenuActionBuilder.create().name(filesPaneOpenPrevFileActionName$)
      .icon("/graphics/icons/common/filespane/24x24/open.previous.png")
      .hotKey(filesPaneOpenPrevFileActionHotKey$).onAction((EventHandler) event -> {
        // getPreviousItem walks backward from the current document's entry, wrapping past the
        // start and skipping directories.
        FileLocation current = controller.getSideBarPane().getPreviousItem();
        controller.runTask(new LoadFileTask(controller, (current.getAbsolutePath())));
      }).build();

  private ChangeListener pathListener;

  private InvalidationListener itemsListener;

  /**
   * Constructor
   * 
   * @param controller
   *          the enclosing {@link FilesPaneController}
   */
  public NextPrevFileActions(FilesPaneController controller) {
    super(controller);
    this.controller = controller;
    // The listeners are not added in the constructor itself; addListeners runs from this callback
    // and reads the controller's sidebar pane at that time.
    controller.notifyListeners(() -> {
      addListeners();
    });
  }

  @Override
  public void dispose() {
    // The listeners are removed first, while the controller's sidebar pane is still reachable for
    // the removal calls.
    removeListeners();
    super.dispose();
  }

  /**
   * Listens to changes of the sidebar pane's path and items.
   */
  private void addListeners() {
    SideBarPane sideBarPane = controller.getSideBarPane();
    pathListener = (observable, oldValue, newValue) -> {
      update();
    };
    sideBarPane.getPathProperty().addListener(pathListener);
    itemsListener = new InvalidationListener() {

      // Coalesces bursts of list changes. Suppose three changes arrive before the FX queue runs:
      // three runnables are queued, the first clears the flag and calls update, and the other two
      // find it false and do nothing.
      boolean pending = false;

      @Override
      public void invalidated(Observable observable) {
        pending = true;
        FxThreads.runLater(() -> {
          if (pending) {
            pending = false;
            update();
          }
        });
      }

    };
    sideBarPane.getItems().addListener(itemsListener);
  }

  private void removeListeners() {
    SideBarPane sideBarPane = controller.getSideBarPane();
    // Both listeners are assigned together in addListeners, so a null pathListener means neither
    // was added.
    if (pathListener != null) {
      sideBarPane.getPathProperty().removeListener(pathListener);
      sideBarPane.getItems().removeListener(itemsListener);
    }
  }

  /**
   * Configure the enabled state of all action objects based on the current model and environment.
   */
  @Override
  protected void update() {
    super.update();

    DocumentState state = controller.getDocumentState();
    DocumentFile currentFile = state.getFile();
    SideBarPane sidebar = controller.getSideBarPane();
    boolean canEditContext = state.isEditable();
    // A fresh FileLocation is built for the current file against the pane's directory; contains
    // finds the matching entry because FileLocation equality compares normalized absolute paths.
    boolean onSidebar =
        currentFile != null && currentFile.isReadOnly() && sidebar != null ? sidebar.getItems().contains(
          new FileLocation(currentFile.getPath(), (Path) sidebar.getPathProperty().get())) : false;
    // getNextItem returns null when the current file is the only non-directory entry, which leaves
    // the action disabled.
    openNextAction.setEnabled(canEditContext && onSidebar && sidebar.getNextItem() != null);
    openPrevAction.setEnabled(canEditContext && onSidebar && sidebar.getPreviousItem() != null);
  }
}
