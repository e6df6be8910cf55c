package bratenia.ccma.files.pane;

import static bratenia.ccma.messages.CommonMessages.filesPaneNextButtonText$;
import static bratenia.ccma.messages.CommonMessages.filesPanePrevButtonText$;
import static bratenia.ccma.messages.CommonMessages.filesPanePreserveOverlaysOptionName$;
import static bratenia.ccma.messages.CommonMessages.filesPaneSideBarName$;
import static bratenia.ccma.messages.CommonMessages.plural;
import static bratenia.ccma.messages.CommonMessages.printf;
import static bratenia.ccma.messages.CommonMessages.singular;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.gui.controls.common.menu.OptionCheckMenuItem;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.ui.widgets.ArrowMenuButton;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A layout pane that contains a path entry field, a path/file list view and navigation buttons.<br>
 * 
 * <ul>
 * <li>The top-most text field is a path entry, providing the user a way to monitor the current directory tree (or
 * file-system root) and to browse for a new directory/path.</li>
 * 
 * <li>The middle pane presents a {@link FilesPane} view of the file system.</li>
 * 
 * <li>A set of buttons and pull down/drop down options menu, where options may be added by a subclass.</li>
 * </ul>
 * Both the file location and file selection may be changed by user.
 */
public abstract class SideBarPane extends Region {
  /**
   * Label for the zoom option; the overlay labels below come in a singular and a plural form built
   * from the same message.
   */
  protected static final String preserveZoomOptionName = CommonMessages.filesPanePreserveZoomOptionName$;

  protected static final String singularPreserveOverlaysName = singular(filesPanePreserveOverlaysOptionName$);

  protected static final String pluralPreserveOverlaysName = plural(filesPanePreserveOverlaysOptionName$);

  /**
   * Sidebar entry for the files pane; the image is loaded once when the class is initialised and
   * shared by every instance.
   */
  public static final SidebarItem filesSideBarItem = new SidebarItem(filesPaneSideBarName$, "files",
      IconLoader.loadImage("/graphics/icons/common/24x24/document.folder.png"), 60);

  /**
   * The {@link FilesPane} exposed by this view.
   */
  private final FilesPane fileTree;

  /**
   * The text field used for file  entry.
   */
  private final FileChooserField pathField;

  /**
   * The animated icon used to indicate that loading is in progress.
   */
  private final Image spinnerImage = IconLoader.loadImage("/graphics/icons/common/16x16/refresh.spinner.gif");

  private final FilesPaneController controller;

  /**
   * The directory shown by this view. Every new value is stored in the preferences under the root name. See
   * {@link PathProperty} for how events are fired when a value is set.
   */
  private ObjectProperty pathProperty = new PathProperty();

  /**
   * Any change of the loading flag refreshes the wait cursor and the spinner icon on the path
   * field through updateView.
   */
  private BooleanProperty loadingProperty = new SimpleBooleanProperty(false) {

    @Override
    protected void invalidated() {
      updateView();
      super.invalidated();
    }

  };

  /**
   * Holds MenuOption entries in the order they were added, which is also the order their check
   * items appear in the options menu.
   */
  private final List options = new ArrayList<>();

  private final ArrowMenuButton optionsButton = new ArrowMenuButton();

  private final String rootName;

  /**
   * While true, document file changes do not move the view to the file's directory; LoadFileTask
   * sets it around its own open so the pane does not jump.
   */
  private boolean suppressUpdates = false;

  /**
   * A listener that follows changes of the current document's file and moves the view to its directory.
   */
  private StateListener documentListener;

  public SideBarPane(FilesPaneController controller, String rootName) {
    checkNotNull(controller);
    // The root name is the preference key under which the current directory is saved, so it must
    // not be empty.
    checkArgument(!StringUtils2.isEmpty(rootName));

    this.controller = controller;
    this.rootName = rootName;

    fileTree = new FilesPane(this);
    pathField = new FileChooserField(null, new FileChooserHelper(controller.getUserDirectories()),
      FileChooserField.SelectionMode2.DIRECTORY);

    // Layout and listeners must exist before the first path is set, because setting it runs
    // updateView and writes the preference.
    buildLayout();
    bindListeners();
    updateView();
    getStyleClass().addAll("sidebar-pane");

    // Restores the last directory saved under the root name; the path property rejects a null
    // value, so the preference must resolve to a path.
    pathProperty.set(Paths.get(Preferences.getString(rootName)));
  }

  /**
   * Unregisters listeners clears the menu options. Used when the sidebar pane should no longer be used.
   */
  /** Releases the pane; the name the windows use for {@link #clearOptions()}. */
  public void dispose() {
    clearOptions();
  }

  /** Takes the pane down when its window closes; same as {@link #dispose()}. */
  public void detach() {
    dispose();
  }

  public void clearOptions() {
    // Unbinds each option's check item and saves its final value under its key before the menu and
    // the option list are emptied.
    fileTree.unregisterListeners();
    optionsButton.getDropDownMenu().getItems().stream().forEach(item -> {
      if (item instanceof CheckMenuItem) {
        CheckMenuItem checkMenuItem = (CheckMenuItem) item;
        // Each check item is matched to its option by its visible text, so option names must be
        // unique and equal to the menu text.
        MenuOption option = (MenuOption) options.stream()
            .filter(o -> ((MenuOption) o).optionName.equals(item.getText())).findFirst().get();
        checkMenuItem.selectedProperty().unbindBidirectional(option.property);
        Preferences.putBoolean(option.optionKey, option.property.get());
      }
    });
    optionsButton.getDropDownMenu().getItems().clear();
    options.clear();
    unbindListeners();
  }

  protected abstract PathMatcher createPathMatcher();

  protected abstract DocumentPaneBase createItem(Path item);

  protected abstract Command createNode(Path item);

  /**
   * Adds an additional property that will augment the menu options.
   * 
   * @param optionName
   *          the option name.
   * @param optionKey
   *          the preference key under which the option's value is stored.
   * @param property
   *          the client attached property that manages the option's value.
   */
  protected final void addOption(String optionName, String optionKey, BooleanProperty property) {
    // The whole menu is rebuilt on every call: existing check items are kept by name, so earlier
    // options keep their bindings, and only the new option gets a fresh item.
    options.add(new MenuOption(optionName, optionKey, property));
    HashMap existingCheckMenuItems = new HashMap();
    optionsButton.getDropDownMenu().getItems().stream().forEach(item -> {
      if (item instanceof CheckMenuItem) {
        CheckMenuItem checkMenuItem = (CheckMenuItem) item;
        existingCheckMenuItems.put(checkMenuItem.getText(), checkMenuItem);
      }
    });
    optionsButton.getDropDownMenu().getItems().clear();
    // The label text has underscores removed from the button texts, since underscores there mark
    // mnemonics rather than visible characters.
    Label optionsMenuLabel = new Label(printf(CommonMessages.filesPaneOptionMenuLabel$,
      CommonMessages.filesPanePrevButtonText$.replaceAll("_", ""),
      CommonMessages.filesPaneNextButtonText$.replaceAll("_", "")));
    CustomMenuItem labelItem = new CustomMenuItem(optionsMenuLabel);
    // Clicking the label does not close the menu.
    labelItem.setHideOnClick(false);
    labelItem.getStyleClass().add("label-item");
    optionsButton.getDropDownMenu().getItems().add(labelItem);
    options.stream().forEach(o -> {
      CheckMenuItem checkMenuItem = (CheckMenuItem) existingCheckMenuItems.get(((MenuOption) o).optionName);
      if (checkMenuItem == null) {
        // We should never rebind the same name to different key and property
        assert optionName == ((MenuOption) o).optionName;
        checkMenuItem = new OptionCheckMenuItem(optionName);
        // The stored preference is read into the property before binding, so the check item starts
        // with the saved value.
        property.set(Preferences.getBoolean(optionKey));        
        checkMenuItem.selectedProperty().bindBidirectional(property);
      }
      optionsButton.getDropDownMenu().getItems().add(checkMenuItem);
    });
  }
  
  protected FilesPaneController getController() {
    return controller;
  }

  @Override
  protected void layoutChildren() {
    List<Node> children = getManagedChildren();
    double width = getWidth();
    double height = getHeight();

    double top = getInsets().getTop();
    double right = getInsets().getRight();
    double left = getInsets().getLeft();
    double bottom = getInsets().getBottom();

    final int size = children.size();
    for (int i = 0; i < size; i++) {
      Node child = children.get(i);
      // Every managed child fills the area inside the insets; in practice this is the single VBox
      // built in buildLayout.
      layoutInArea(child, left, top, width - left - right, height - top - bottom, height / 2, HPos.CENTER, VPos.CENTER);
    }
  }

  final void setSuppressUpdates(boolean value) {
    // The flag is only read on the FX thread by the document listener, so it may only be written
    // there.
    FxThreads.checkFxThread(true);
    this.suppressUpdates = value;
  }

  public final ObjectProperty getPathProperty() {
    return pathProperty;
  }

  final BooleanProperty getLoadingProperty() {
    return loadingProperty;
  }

  /**
   * Walks forward from the current file, wrapping at the end and skipping directories. Returns
   * null when no other file exists. With items [dir, a, b] and current b, the walk goes 0
   * (directory, skipped) then 1 and returns a.
   */
  final FileLocation getNextItem() {
    FileLocation item = currentItem();
    checkNotNull(item);
    FileLocation nextItem = null;
    final int n = fileTree.getItems().size();
    int i = fileTree.getItems().indexOf(item);
    // Throws if the current file is not in the list, so callers must first check that it is shown.
    checkElementIndex(i, n);
    int start = i;
    do {
      i++;
      if (i == n) {
        i = 0;
      }
      checkElementIndex(i, n);
      nextItem = (FileLocation) fileTree.getItems().get(i);
      checkNotNull(nextItem);
    } while (nextItem.isDirectory() && i != start);
    return nextItem.equals(item) ? null : nextItem;
  }

  /**
   * The mirror of getNextItem: walks backward, wrapping from index 0 to n - 1.
   */
  final FileLocation getPreviousItem() {
    FileLocation item = currentItem();
    checkNotNull(item);
    FileLocation prevItem = null;
    final int n = fileTree.getItems().size();
    int i = fileTree.getItems().indexOf(item);
    checkElementIndex(i, n);
    int start = i;
    do {
      i--;
      if (i == -1) {
        i = n - 1;
      }
      checkElementIndex(i, n);
      prevItem = (FileLocation) fileTree.getItems().get(i);
      checkNotNull(prevItem);
    } while (prevItem.isDirectory() && i != start);
    return prevItem.equals(item) ? null : prevItem;
  }

  final ObservableList getItems() {
    return fileTree.getItems();
  }

  final void openItem(boolean isNewWindow, FileLocation item) {
    // Directories cannot be opened; a null or directory item is ignored.
    if (item != null && !item.isDirectory()) {
      if (isNewWindow) {
        final Command newSmartDoc = createNode(item.getAbsolutePath());
        newSmartDoc.execute();
      }
      else {
        controller.runTask(new LoadFileTask(controller, (item.getAbsolutePath())));
      }
    }
  }

  /**
   * Gives a location only for a read-only document file; otherwise null, which makes the next and
   * previous lookups throw.
   */
  private FileLocation currentItem() {
    DocumentFile file = controller.getDocumentState().getFile();
    FileLocation item = file != null && file.isReadOnly() ? new FileLocation(file.getPath(), (Path) pathProperty.get())
        : null;
    return item;
  }

  private void buildLayout() {
    pathField.setMinWidth(0D);
    pathField.setMaxWidth(Double.MAX_VALUE);
    pathField.absolutePathProperty().set(true);
    pathField.setStyle("-fx-font-weight: bold;");

    fileTree.setMinWidth(0D);

    // unregisterListeners returns the NextPrevFileActions, so both buttons share their actions'
    // enabled state and hot keys.
    Button openNextButton = new ShortcutButton(controller.getNextPrevFileActions().openNextAction);
    openNextButton.setGraphic(null);
    openNextButton.setText(filesPaneNextButtonText$);
    Button openPrevButton = new ShortcutButton(controller.getNextPrevFileActions().openPrevAction);
    openPrevButton.setGraphic(null);
    openPrevButton.setText(filesPanePrevButtonText$);

    StackPane placeholderPane = new StackPane();
    placeholderPane.setPrefWidth(UiScale.scale(1.0));
    placeholderPane.setMinWidth(0D);

    // A negative left margin pulls the options button half a unit toward the next button.
    HBox.setMargin(optionsButton, new Insets(0, 0, 0, -UiScale.scale(0.5)));

    HBox navButtonBox = new HBox(UiScale.scale(1.0), placeholderPane, openPrevButton, openNextButton, optionsButton);
    // A negative maximum width asks the box to use its preferred width.
    navButtonBox.setMaxWidth(Double.NEGATIVE_INFINITY);

    // Only the file list grows vertically; the path field and button row keep their preferred
    // heights.
    VBox.setVgrow(fileTree, Priority.ALWAYS);
    VBox vbox = new VBox(UiScale.scale(1.0), pathField, fileTree, navButtonBox);
    vbox.setAlignment(Pos.TOP_CENTER);
    vbox.setPadding(new Insets(UiScale.scale(1.0)));
    getChildren().add(vbox);
  }

  private void bindListeners() {
    DocumentState document = controller.getDocumentState();
    // updateView runs even while updates are suppressed, so the field still reflects the current
    // path.
    documentListener = source -> {
      if (!suppressUpdates) {
        DocumentFile file = document.getFile();
        Path directory = null;
        if (file != null && file.isReadOnly()) {
          // The view follows only read-only files; it moves to the directory that holds the file.
          directory = file.getPath().toAbsolutePath().getParent();
        }
        if (directory != null) {
          pathProperty.set(directory);
        }
      }
      updateView();
    };
    document.addListener(documentListener, DocumentState.StateKey.DOCUMENT_FILE);
    pathField.setOnAction(event -> {
      pathProperty.set(pathField.getFirstPath());
    });
  }

  /**
   * Both listeners are removed here, so a disposed pane no longer follows the document or reacts
   * to the field.
   */
  private void unbindListeners() {
    controller.getDocumentState().removeListener(documentListener);
    pathField.setOnAction(null);
  }

  private void updateView() {
    Path path = (Path) pathProperty.get();
    // The field is reset only if it does not already show the path, which avoids a needless clear
    // and re-add.
    if (path != null && !pathField.getSelectedPaths().contains(path)) {
      pathField.getSelectedPaths().clear();
      pathField.getSelectedPaths().add(path);
    }
    fileTree.setCursor(loadingProperty.get() ? Cursor.WAIT : null);
    pathField.getPathField().setIcons(loadingProperty.get() ? spinnerImage : null, null);
  }

  /**
   * Ties a menu label to the preference key and the property that hold its value.
   */
  private static class MenuOption {

    private final String optionName;

    private final String optionKey;

    private final BooleanProperty property;

    private MenuOption(String optionName, String optionKey, BooleanProperty property) {
      this.optionName = optionName;
      this.optionKey = optionKey;
      this.property = property;
    }
  }

  private class PathProperty extends ValidatedObjectProperty {

    /**
     * Sets the value to be equal to the value passed in. When {@link ObjectUtils#areEqual(Object, Object)} holds for
     * the current and the new value, the value is invalidated and a value changed event is fired before the value is
     * handed to the superclass setter.
     * 
     * @param path
     *          the value to set.
     */
    public void setPathAndNotify(Path path) {
      // When the path is unchanged, the invalidation and change event are fired by hand so
      // listeners still see the reselection and the preference is saved again.
      if (ObjectUtils.areEqual(get(), path)) {
        invalidated();
        fireValueChangedEvent();
      }
      super.set(path);
    }

    @Override
    protected void invalidated() {
      // Rejects null paths; each valid path is saved as an absolute string under the root name.
      checkNotNull((Path) get());
      updateView();
      Preferences.putString(rootName, ((Path) get()).toAbsolutePath().toString());
      super.invalidated();
    }

    @Override
    public void set(Object newPath) {
      // Every set, including the constructor's, goes through the forced-notification path.
      setPathAndNotify((Path) newPath);
    }
  }
}
