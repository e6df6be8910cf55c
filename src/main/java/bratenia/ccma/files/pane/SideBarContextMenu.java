/*
 * Builds the right-click menu for the files list cells. The three menu items are created once, and
 * offer refills the menu on each request. A directory entry gets an expand or collapse item, whose
 * text and icon follow whether the pane currently marks that directory selected. A file entry gets
 * the open and open-in-new-window items. Each item acts on the list's selected entry: opening goes
 * through the sidebar pane, and expanding goes through the pane's path selection.
 */
package bratenia.ccma.files.pane;

import static bratenia.ccma.messages.CommonMessages.filesPaneExpandActionName$;
import static bratenia.ccma.messages.CommonMessages.filesPaneOpenActionName$;
import static bratenia.ccma.messages.CommonMessages.filesPaneOpenNewWinActionName$;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.common.IconLoader;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The context menu offered for the entries of a {@link FilesPane}.
 */
final class SideBarContextMenu extends ContextMenuBase {

  private static final Image folderImage = IconLoader.loadImage("/graphics/icons/common/24x24/document.folder.png");

  private static final Image closedFolderImage = IconLoader.loadImage("/graphics/icons/common/24x24/folder.closed.png");

  private final MenuItem openItem;

  private final MenuItem openNewWindowItem;

  private final MenuItem expandItem;

  /**
   * Constructor
   * 
   * @param filesPane
   *          the {@link FilesPane} that creates and configures options upon demand.
   */
  SideBarContextMenu(FilesPane filesPane) {
    checkNotNull(filesPane);

    openItem = new ActionItem(filesPaneOpenActionName$,
        IconLoader.loadImageView("/graphics/icons/common/24x24/open.png"));

    openNewWindowItem = new ActionItem(filesPaneOpenNewWinActionName$,
        IconLoader.loadImageView("/graphics/icons/common/24x24/open.png"));

    // The graphic is an ImageView so offer can swap its image between the open and closed folder
    // icons.
    expandItem = new ActionItem(filesPaneExpandActionName$, new ImageView(folderImage));

    SideBarPane sidebarPane = filesPane.getOwner();

    // The flag picks the open mode: false runs a LoadFileTask in this window, and true executes
    // the pane's node command. openItem ignores null and directory entries.
    openItem
        .setOnAction(e -> sidebarPane.openItem(false,
          (FileLocation) filesPane.getSelectionModel().getSelectedItem()));

    openNewWindowItem
        .setOnAction(e -> sidebarPane.openItem(true,
          (FileLocation) filesPane.getSelectionModel().getSelectedItem()));

    // Toggles the selected directory: if its path is already selected it is deselected, otherwise
    // it is selected.
    expandItem.setOnAction(e -> {
      FileLocation item = (FileLocation) filesPane.getSelectionModel().getSelectedItem();
      if (filesPane.isSelected(item.getAbsolutePath())) {
        filesPane.deselectPath(item.getAbsolutePath());
      }
      else {
        filesPane.selectPath(item.getAbsolutePath());
      }
    });
  }

  /**
   * Offer the node over to the menu for consideration. Depending on the node, a menu item subset may be offered.
   * 
   * @param node
   *          the node that caused this context menu request.
   */
  @Override
  protected boolean offer(Node node) {
    FileListCell fileListCell = (FileListCell) node;
    FilesPane filesPane = (FilesPane) fileListCell.getListView();
    FileLocation item = (FileLocation) filesPane.getSelectionModel().getSelectedItem();
    // Clearing first means items from an earlier request never linger, so a cell with nothing to
    // offer gets an empty menu.
    getItems().clear();
    // Items are offered only when the selected entry is the very object shown by the clicked cell,
    // compared by reference.
    if (item != null && item == fileListCell.getItem()) {
      if (item.isDirectory()) {
        if (filesPane.isSelected(item.getAbsolutePath())) {
          expandItem.setText(CommonMessages.filesPaneCollapseActionName$);
          ((ImageView) expandItem.getGraphic()).setImage(closedFolderImage);
        }
        else {
          expandItem.setText(CommonMessages.filesPaneExpandActionName$);
          ((ImageView) expandItem.getGraphic()).setImage(folderImage);
        }
        getItems().add(expandItem);
      }
      else {
        getItems().addAll(openItem, openNewWindowItem);
      }
    }
    return super.offer(node);
  }
}
