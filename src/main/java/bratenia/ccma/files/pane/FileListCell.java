/*
 * Renders one FileLocation of a FilesPane as an indented label with a type or folder icon, plus an
 * arrow shown when the item equals the pane's current file. Once the cell is placed in a
 * FilesPane, it listens to that pane's selected paths and current file, and it redraws only when
 * its own selection or current-file state no longer matches what it shows. A primary double-click
 * on the selected item asks the pane to open it.
 */
package bratenia.ccma.files.pane;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.files.FileUtils;

import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A cell representation for a file. This cell will associate a file with an
 * appropriate icon for review.
 */
final class FileListCell extends ListCell {
    private final ImageView iconView = new ImageView();
    private final HBox container = new HBox(UiScale.scale(.25));
    private final Label nameLabel = new Label();
    /**
     * The pane holds these two listeners only through weak wrappers, so these fields are what keep
     * them alive for the cell's lifetime.
     */
    private final InvalidationListener selectedPathsListener;
    private final InvalidationListener currentFileListener;
    /**
     * The selected state the cell shows for its current item, set in updateCell, so a reused cell
     * is rebuilt only when its own item's selection flips.
     */
    private boolean shownSelected = false;
    /**
     * Each cell loads its own arrow image view, because a node can sit in only one parent.
     */
    private final ImageView arrowView = IconLoader.loadImageView("/graphics/icons/common/16x16/left.arrow.png");

    public FileListCell() {
        setPrefWidth(1.0);

        // Only update the cell when its own selected state changes, otherwise we run the risk of
        // constantly updating cells.
        selectedPathsListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                FilesPane listView = (FilesPane) getListView();
                // This repeats the check updateCell makes when it sets shownSelected, so the cell
                // redraws only when its own item's selection flips.
                boolean selected = getItem() != null && listView.getSelectedPaths().contains(((FileLocation) getItem()).getAbsolutePath());
                if (shownSelected != selected) {
                    updateCell((FileLocation) getItem(), isEmpty());
                }
            }
        };
        currentFileListener = observable -> {
            FilesPane listView = (FilesPane) getListView();
            // The arrow's visibility mirrors the current-file test in updateCell, so it stands in
            // for the state last shown.
            boolean selected = getItem() != null && ObjectUtils.equal(getItem(), listView.getCurrentFileProperty().get());
            if (arrowView.isVisible() != selected) {
                updateCell((FileLocation) getItem(), isEmpty());
            }
        };

        // We have to wait until we have a reference to our list view before we
        // can listen for the selected paths.
        listViewProperty().addListener(new ChangeListener() {
            public void onListViewChanged(ObservableValue ov, ListView oldValue, ListView newValue) {
                // Only a FilesPane gets the listeners; after that this listener removes itself, so
                // later list view changes add no duplicate registrations.
                if (newValue instanceof FilesPane) {
                    FilesPane pane = (FilesPane) newValue;
                    // Weak wrappers let cells the list view discards be collected even though the
                    // pane outlives them.
                    pane.getSelectedPaths().addListener(new WeakInvalidationListener(selectedPathsListener));
                    pane.getCurrentFileProperty().addListener(new WeakInvalidationListener(currentFileListener));

                    // Once attached, this listener can be removed.
                    listViewProperty().removeListener(this);
                }
            }

            @Override
            public void changed(ObservableValue ov, Object oldValue, Object newValue) {
                onListViewChanged(ov, (ListView) oldValue, (ListView) newValue);
            }
        });

        setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                // By reference, the clicked cell's item must be the selected item, so a
                // double-click on any other cell opens nothing.
                if ((FileLocation) ((FilesPane) getListView()).getSelectionModel().getSelectedItem() ==
                        getItem()) {
                    //open selected item!
                    ((FilesPane) getListView()).openSelected();
                }
            }
        });

        nameLabel.setGraphic(iconView);
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        // Binding managed to visible makes a hidden arrow take no room in the HBox, so the growing
        // label gets that width.
        arrowView.managedProperty().bind(arrowView.visibleProperty());

        container.getChildren().addAll(nameLabel, arrowView);
    }

    protected void updateCell(FileLocation item, boolean empty) {
        FilesPane listView = (FilesPane) getListView();

        // super.updateItem runs first so that getItem and isEmpty reflect the new item before
        // anything reads them.
        super.updateItem(item, empty);
        if (item != null && !empty) {
            setText(null);
            shownSelected = listView.getSelectedPaths().contains(item.getAbsolutePath());

            Path relPath = item.getRelativePath();
            String name = FileUtils.getFileNameOrSelf(relPath).toString();

            // Indentation grows with depth: a relative path a/b/c.txt has three names, giving an
            // offset of two times UiScale.scale(1), while a top-level entry gets zero.
            double offset = (relPath.getNameCount() - 1) * UiScale.scale(1);
            container.setPadding(new Insets(0.0, 0.0, 0.0, offset));
            nameLabel.setText(name);

            FileType type = FileType.fromPath(item.getAbsolutePath());
            Image icon = type.getIcon();
            // Folder images are used only when the file type supplies no icon; a directory in the
            // selected paths gets the document-folder image, and any other directory gets the
            // closed-folder image.
            if ((icon == null) && item.isDirectory()) {
                if (listView.isSelected(item.getAbsolutePath())) {
                    icon = IconLoader.loadImage("/graphics/icons/common/16x16/document.folder.png");
                } else {
                    icon = IconLoader.loadImage("/graphics/icons/common/16x16/folder.closed.png");
                }
            }
            iconView.setImage(icon);

            setGraphic(container);

            // Set up the arrow to show this cell represents the current file.
            boolean isCurrent = ObjectUtils.equal(item, listView.getCurrentFileProperty().get());
            arrowView.setVisible(isCurrent);
        } else {
            // Reset so an empty cell never counts as showing a selected item, which lets the
            // listener's comparison start fresh when an item returns.
            shownSelected = false;
            setGraphic(null);
            setText(null);
        }
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        updateCell((FileLocation) item, empty);
    }
}
