/*
 * A form control that shows one or more chosen file-system paths in a read-only text field and
 * lets the user pick them through the supplied chooser helper's dialogs. The constructor builds
 * the layout, wires listeners and renders once. After that, every button press goes through one
 * shared handler, which updates the selected-path sets and fires an ActionEvent from this control
 * when the selection changed. The single-path modes put one open button beside the field; it turns
 * into a clear button when clearing is allowed and a path is set. MULTI_OPEN instead shows a row
 * of files, folder and clear buttons that add to the selection. Changes to the selection, the
 * absolute-path flag or the field's width re-run refreshDisplay, which chooses between a file
 * name, an ellipsized full path, a quoted name list or a count summary.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.ui.field.IconTextField;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class FileChooserField extends Region {
    private final SelectionMode2 mode;
    private final boolean clearable;
    private final FileChooserHelper chooser;
    /**
     * Insertion-ordered, so getFirstPath returns the earliest-added path and the multi-path text
     * lists names in the order they were picked; duplicates collapse.
     */
    private final ObservableSet<Path> selectedPaths = FXCollections.observableSet(new LinkedHashSet<>());
    /**
     * Kept alongside selectedPaths but holds only the paths of the most recent pick: in MULTI_OPEN
     * it is replaced by the newly added batch while selectedPaths keeps accumulating.
     */
    private final ObservableSet selectedPathsCopy =
            FXCollections.observableSet(new LinkedHashSet());
    /**
     * When false, the default, a single path shows only its file name; when true the full absolute
     * path is shown, shortened to fit the field.
     */
    private final BooleanProperty absolutePathMode = new SimpleBooleanProperty(false);
    private final IconTextField pathField = new IconTextField();
    private final ImageView iconView = new ImageView();
    /**
     * Placed only in the single-path modes; refreshDisplay swaps its icon between the add and
     * clear images.
     */
    private final Button openButton = new ShortcutButton(null, iconView);
    private final Button filesButton = new ShortcutButton("  " + CommonMessages.fileFieldFilesChooserButtonText$ + "  ");
    private final Button dirButton = new ShortcutButton("  " + CommonMessages.fileFieldDirChooserButtonText$ + "  ");
    private final Button clearButton = new ShortcutButton(CommonMessages.fileFieldClearButtonText$);

   
    
    /**
     * FILE_SAVE, FILE_OPEN and DIRECTORY hold at most one path chosen through the open button;
     * MULTI_OPEN adds any number of files or folders through the button row.
     */
    public enum SelectionMode2 {
        FILE_SAVE, FILE_OPEN, DIRECTORY, MULTI_OPEN
    }

   
    
    /**
     * Same as the four-argument constructor with clearing turned off.
     */
    public FileChooserField(String fieldName, FileChooserHelper providedChooser, SelectionMode2 selectionMode) {
        this(fieldName, providedChooser, selectionMode, false);
    }
    public FileChooserField(String fieldName, FileChooserHelper providedChooser, SelectionMode2 selectionMode, boolean canClear) {
        Preconditions.checkNotNull(providedChooser);
        Preconditions.checkNotNull(selectionMode);
        mode = selectionMode;
        chooser = providedChooser;
        clearable = canClear;
        
        // A file already set on the chooser becomes the initial selection, except in MULTI_OPEN,
        // which starts empty.
        if (mode != SelectionMode2.MULTI_OPEN && chooser.getFile() != null) {
        	selectedPaths.add(chooser.getFile());
        	selectedPathsCopy.add(chooser.getFile());
         }
      
        pathField.setFocusTraversable(false);
        setFocusTraversable(false);
        // Order matters: the layout must exist before a listener attaches to pathField's width,
        // and refreshDisplay then paints the initial state.
        buildLayout(fieldName);
        bindListeners();
        refreshDisplay();
    }

    
    
    public ObservableSet getSelectedPathsCopy(){
    	return selectedPathsCopy;
    }
    
    public ObservableSet<Path> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Returns null when nothing is selected; otherwise the first inserted path.
     */
    public Path getFirstPath() {
        return selectedPaths.isEmpty() ? null : selectedPaths.iterator().next();
    }

    public FileChooserHelper getChooser() {
        assert chooser != null;
        return chooser;
    }

    public BooleanProperty absolutePathProperty() {
        return absolutePathMode;
    }

    /**
     * Handlers receive the ActionEvent that the button handler fires from this control after the
     * selection changed.
     */
    public void setOnAction(EventHandler<ActionEvent> eventHandler) {
        setEventHandler(ActionEvent.ACTION, eventHandler);
    }

    public final IconTextField getPathField() {
        return pathField;
    }

    @Override
    public void requestFocus() {
        // In MULTI_OPEN the open button is never given a parent, so focus goes to the files button
        // instead.
        if (openButton.getParent() != null) {
            openButton.requestFocus();
        }
        else {
            filesButton.requestFocus();
        }
    }

    
    
    @Override
    protected void layoutChildren() { 
        // Each managed child is stretched over the whole area inside the insets and centred;
        // buildLayout adds a single VBox, so that box fills the control.
        List<Node> children = getManagedChildren();
        double w = getWidth();
        double h = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();        
        for (int i=0, max=children.size(); i < max; i++) {
            Node node = children.get(i);
            layoutInArea(node, left, top, 
                        w-left-right, h-top-bottom, h/2,
                        HPos.CENTER, VPos.CENTER);
        }       
    }    

    
    
    private void buildLayout(String fieldName) {
        // The minimum width is a scaled 37 units; the NEGATIVE_INFINITY maxima and minimum height
        // mean USE_PREF_SIZE, so the control stays at its preferred size.
        setMinWidth(UiScale.scale(37));
        setMinHeight(Double.NEGATIVE_INFINITY);
        setPrefWidth(USE_COMPUTED_SIZE);
        setPrefHeight(USE_COMPUTED_SIZE);
        setMaxWidth(Double.NEGATIVE_INFINITY);
        setMaxHeight(Double.NEGATIVE_INFINITY);
        
        VBox vBox = new VBox(UiScale.scale(0.583333));
        
        HBox pathFieldRow = new HBox(UiScale.scale(0.5));
        HBox.setHgrow(pathField, Priority.ALWAYS);
        // The field's left icon is a folder for DIRECTORY and a document otherwise.
        Image pathFieldIcon = mode == SelectionMode2.DIRECTORY ?
                IconLoader.loadImage("/graphics/icons/common/16x16/folder.open.png")
                : IconLoader.loadImage("/graphics/icons/common/16x16/document.png");
        pathField.setLeftIcon(pathFieldIcon, null);
        // Display only: the text is always set by refreshDisplay, never typed.
        pathField.setEditable(false);
        pathField.setFocusTraversable(false);
        pathField.setMaxWidth(Double.MAX_VALUE);
        pathFieldRow.getChildren().add(pathField);
        if (mode != SelectionMode2.MULTI_OPEN) {
            openButton.setMinWidth(Double.NEGATIVE_INFINITY);
            pathFieldRow.getChildren().add(openButton);
        }
            
        HBox buttonRow = new HBox(UiScale.scale(1));
        buttonRow.setAlignment(Pos.CENTER);
        filesButton.setMaxWidth(Double.MAX_VALUE);
        dirButton.setMaxWidth(Double.MAX_VALUE);
        clearButton.setMaxWidth(Double.MAX_VALUE);
        buttonRow.getChildren().addAll(filesButton, dirButton, clearButton);
  
        
        // A label goes above the field only when a non-blank name was given.
        if (!StringUtils2.isBlank(fieldName)) {
            vBox.getChildren().add(new Label(fieldName));
        }
        vBox.getChildren().addAll(pathFieldRow);
        // The button row joins the layout only in MULTI_OPEN; elsewhere it stays outside the scene
        // graph and is hidden as well.
        if (mode == SelectionMode2.MULTI_OPEN) {
            vBox.getChildren().add(buttonRow);
        }
        else {
            buttonRow.setVisible(false);
        }
        
        this.getChildren().add(vBox);
    }

    private void bindListeners() {
        // Width changes re-render because both the ellipsized path and the choice between the name
        // list and the summary depend on the field's inner width.
        pathField.widthProperty().addListener((Observable v) -> refreshDisplay());
        
        // One handler serves all four buttons and tells them apart by event source; valueChanged
        // decides whether a new ActionEvent is fired from this control.
        EventHandler<ActionEvent> buttonHandler = (ActionEvent t) -> {
            boolean valueChanged = false;
            Collection<Path> addedPaths = null;
            Object source = t.getSource();
            // Requires the control to be in a scene when a button is pressed; its window becomes
            // the owner of any dialog.
            Window parent = getScene().getWindow();
            if (source == clearButton) {
                selectedPaths.clear();
                selectedPathsCopy.clear();
                valueChanged = true;
            }
            else if(source == openButton) {
                Path selected = null;
                // With clearing enabled and a path present, the open button clears the selection
                // instead of opening a dialog.
                if (clearable && !selectedPaths.isEmpty()) {
                    valueChanged = true;
                    selectedPaths.clear();
                    selectedPathsCopy.clear();
                }
                else if (mode == SelectionMode2.FILE_OPEN) {
                    selected = chooser.showOpenDialog(parent);
                }
                else if (mode == SelectionMode2.FILE_SAVE) {
                    // The save dialog is seeded with the current path, or null when empty.
                    chooser.setFile(getFirstPath());
                    selected = chooser.showSaveDialog(parent);                 
                }
                else if (mode == SelectionMode2.DIRECTORY) {
                    selected = chooser.showDirectoryDialog(parent);
                }
                // A dialog that returns null leaves the selection alone; picking the path already
                // selected still sets valueChanged and fires an event, but the sets are not
                // touched.
                if (selected != null) {
                    valueChanged = true;
                    if (!selectedPaths.contains(selected)) {
                        selectedPaths.clear();
                        selectedPaths.add(selected);
                        selectedPathsCopy.clear();
                        selectedPathsCopy.add(selected);
                    }
                }
            }
            else if (mode == SelectionMode2.MULTI_OPEN) {
                // Starts as an empty set so the folder branch can add to it; the files branch
                // replaces it with the dialog's result, which is checked for null below.
                addedPaths = Sets.newHashSet();
                if (source == filesButton) {
                    addedPaths = chooser.showOpenMultipleDialog(parent);
                }
                else if (source == dirButton) {
                    Path dirPath = chooser.showDirectoryDialog(parent);
                    if (dirPath != null) {
                        addedPaths.add(dirPath);
                    }                   
                }
                if (addedPaths != null) {
                    valueChanged = true;
                    // New paths are appended to the running selection, with duplicates dropped by
                    // the set, while the copy is reset to hold just this batch.
                    selectedPaths.addAll(addedPaths);
                    selectedPathsCopy.clear();
                    selectedPathsCopy.addAll(addedPaths);
                }
            }
            // Consuming the button's own event keeps it from bubbling up to this control's
            // handler, so outside listeners see only the control-level event fired below.
            t.consume();
            if (valueChanged) {
                fireEvent(new ActionEvent(this, this));              
            }
        };
        openButton.setOnAction(buttonHandler);
        filesButton.setOnAction(buttonHandler);
        dirButton.setOnAction(buttonHandler);
        clearButton.setOnAction(buttonHandler);
        
        // Any change to the path set or to absolute-path mode redraws the field.
        selectedPaths.addListener((Observable v) -> refreshDisplay());
        absolutePathMode.addListener((Observable v) -> refreshDisplay());
    }

    /** Maintain the state of the various text fields, buttons, etc.
     */
    private void refreshDisplay() {
        // The clear button is enabled only when something is selected.
        clearButton.setDisable(selectedPaths.isEmpty());
        if (mode != SelectionMode2.MULTI_OPEN) {
            // In single-path modes the open button shows the clear icon and tooltip when a press
            // would clear, and otherwise an add-folder or add-document icon.
            Image openImage = clearable && !selectedPaths.isEmpty() ?
                    IconLoader.loadImage("/graphics/icons/common/16x16/clear.png")
                    : mode == SelectionMode2.DIRECTORY ?
                            IconLoader.loadImage("/graphics/icons/common/16x16/add.folder.png")
                            : IconLoader.loadImage("/graphics/icons/common/16x16/add.document.png");
                            
            iconView.setImage(openImage);
            openButton.setTooltip(new ActionIcon(clearable && !selectedPaths.isEmpty()
                            ? CommonMessages.pluralize(CommonMessages.fileFieldClearButtonToolTip$,
                                                        mode==SelectionMode2.DIRECTORY)
                            : CommonMessages.pluralize(CommonMessages.fileFieldChooserButtonToolTip$,
                                                            mode==SelectionMode2.DIRECTORY)));
        }
        if (selectedPaths.isEmpty()) {
            pathField.setText("");
            pathField.setTooltip(null);
        }
        else if (selectedPaths.size() == 1) {
            String fullPath = getFirstPath().toAbsolutePath().toString();
            // When absolutePathMode is not set only the file name is shown; otherwise the full
            // absolute path is ellipsized to the field's inner width.
            String text = !absolutePathMode.get() ?
                    FileUtils.getFileNameOrSelf(getFirstPath().toAbsolutePath()).toString()
                    : FileUtils.ellipsizePath(fullPath,
                            pathField.getWidth() - pathField.getInsets().getRight()   
                                    - pathField.getInsets().getLeft(),
                            pathField.getFont());
            pathField.setText(text);
            // The tooltip carries the full absolute path whichever display mode is set.
            pathField.setTooltip(new ActionIcon(CommonMessages.printf(CommonMessages.singular(
                    CommonMessages.fileFieldFileToolTip$), getFirstPath().toAbsolutePath().toString())));
        }
        else {
            // Builds the names quoted and space-separated, e.g. two paths a.txt and b.txt give
            // "a.txt" "b.txt".
            StringBuffer buf = new StringBuffer();
            for (Path path : selectedPaths) {
                buf.append('"').append(FileUtils.getFileNameOrSelf(path)).append("\" ");
            }
            // Drops the space after the last name; this branch holds at least two paths, so the
            // buffer is never empty.
            buf.delete(buf.length()-1, buf.length());
            String oneLiner = buf.toString();
            // If the quoted list is wider than the field's inner width, the shorter count summary
            // is shown instead; the tooltip gets the longer form.
            if (StringUtils2.measureWidth(oneLiner, pathField.getFont())
                    > pathField.getWidth()-pathField.getInsets().getLeft()
                    -pathField.getInsets().getRight()) {
                pathField.setText(buildSummaryText(true));
            }
            else {
                pathField.setText(oneLiner);
            }
            pathField.setTooltip(new ActionIcon(buildSummaryText(false)));
        }
    }

    /**
     * With isSimple, or with more than eight paths, returns a count summary of files and folders;
     * otherwise the paths are joined one per line. For example, nine files and two folders give
     * the plural message with both counts, and three files with isSimple give the singular message
     * with only the file count.
     */
    private String buildSummaryText(boolean isSimple) {
        String tooltip = null;
        if (isSimple || selectedPaths.size() > 8) {
            int fileCount = 0;
            int dirCount = 0;
            for (Path path : selectedPaths) {
                // Checked on the file system at render time; a path that is missing or not a
                // directory counts as a file.
                if (Files.isDirectory(path)) {
                    dirCount++;
                }
                else {
                    fileCount++;
                }
            }
            String fileSummaryText = fileCount == 0 ? null
                    : CommonMessages.printf(CommonMessages.pluralize(
                            CommonMessages.fileFieldFileSummaryText$, fileCount>1), fileCount);
            String dirSummaryText = dirCount == 0 ? null
                    : CommonMessages.printf(CommonMessages.pluralize(
                            CommonMessages.fileFieldDirSummaryText$, dirCount>1), dirCount);
            // The message form depends on which counts are non-zero; if both are zero, null is
            // returned.
            if (fileSummaryText != null && dirSummaryText != null) {
                tooltip = CommonMessages.printf(
                        CommonMessages.plural(CommonMessages.fileFieldSummaryText$),
                                       fileSummaryText, dirSummaryText);
            }
            else if (fileSummaryText != null) {
                tooltip = CommonMessages.printf(
                        CommonMessages.singular(CommonMessages.fileFieldSummaryText$),
                                       fileSummaryText);
            }
            else if (dirSummaryText != null) {
                tooltip = CommonMessages.printf(
                        CommonMessages.singular(CommonMessages.fileFieldSummaryText$),
                                       dirSummaryText);
            }
        }
        else {
            tooltip = Joiner.on('\n').join(selectedPaths);
        }
        return tooltip;
    }
}
