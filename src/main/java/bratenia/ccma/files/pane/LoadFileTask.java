/*
 * Opens a file as a background task while the sidebar pane's update suppression is on. The
 * suppression flag is set and cleared on the FX thread, and the document is opened through the
 * controller from the pane's item for the path.
 */
package bratenia.ccma.files.pane;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Path;

class LoadFileTask extends AbstractTask {

  private final FilesPaneController controller;

  private final Path path;

  LoadFileTask(FilesPaneController controller, Path path) {
    super(false, false);
    checkNotNull(controller);
    checkNotNull(path);
    this.controller = controller;
    this.path = path;
  }

  @Override
  public final void run() {
    super.run();
    SideBarPane sidebarPane = controller.getSideBarPane();
    FxThreads.runAndWait(() -> {
      // While suppressed, the pane's document listener does not move the shown directory to the
      // opened file's parent, so the list stays where it is during the open.
      sidebarPane.setSuppressUpdates(true);
    });
    // Suppression is cleared in a finally block, so it is turned off even if openDocument throws.
    try {
      controller.openDocument(sidebarPane.createItem(path));
    } finally {
      FxThreads.runAndWait(() -> {
        sidebarPane.setSuppressUpdates(false);
      });
    }
  }
}
