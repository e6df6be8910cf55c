/*
 * A list cell that shows one compound set and lets the user rename it in place. It also accepts
 * compound drops from the compound table. A mouse-press filter records click timing, and startEdit
 * reads that timing to allow editing only after a deliberate second click on an already selected
 * row. The name field's action builds a renamed copy of the set, commits it to the cell and posts
 * an undoable rename command. Focus loss or a press on the cell box commits or cancels the edit.
 * Drag handlers add dropped compounds to list sets or pass them to RenameCompCommand for empty
 * rows.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.common.ui.controls.events.DragEventHandler;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.compoundtable.CompoundTable;
import bratenia.ccma.libman.operations.library.undo.AddToCompoundSetCommand;
import bratenia.ccma.libman.control.commands.undo.RenameCompSetCommand;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.utils.ObjectUtils;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

final class CompoundSetListCell extends bratenia.ccma.a.b.compoundset.CompoundSetListCell {

    private static final PseudoClass dragOverClass = PseudoClass.getPseudoClass("dragover");

    private final LibmanTool model;
    private final StringField nameField;
    private final HBox cellBox;

    /**
     * Time of the last mouse press on this cell. It is set to 0 while editing, so a press during
     * an edit never counts toward a double click.
     */
    private long lastClickTime;
    /**
     * True only when the latest press hit an already selected, non-editing cell within 700 ms of
     * the previous press.
     */
    private boolean doubleClicked;

    public CompoundSetListCell(LibmanTool model) {
        super();
        Preconditions.checkNotNull(model);

        nameField = new StringField(null, true);
        cellBox = new HBox();

        this.model = model;
        lastClickTime = 0;
        doubleClicked = false;

        HBox.setHgrow(nameField, Priority.SOMETIMES);
        cellBox.spacingProperty().bind(graphicTextGapProperty());

        // align the cell box only when the scaled unit is odd
        if(UiScale.scale(1.0) % 2 != 0) {
            cellBox.setAlignment(Pos.CENTER_LEFT);
        }

        nameField.setMaxWidth(Double.MAX_VALUE);
        // Fires when the user confirms the text. The set is rebuilt as a new object of the same
        // concrete type rather than changed in place.
        nameField.setOnAction(evt -> {
            CompoundSet set = (CompoundSet) getItem();
            CompoundSet renamed = null;
            String name = nameField.getValue();

            if(set instanceof SmartCompoundSet) {
                renamed = new SmartCompoundSet((SmartCompoundSet)set, nameField.getValue());
            } else if(set instanceof ListCompoundSet) {
                renamed = new ListCompoundSet((ListCompoundSet)set, name);
            } else {
                throw new IllegalStateException("Tried to rename a set this model does not know how to construct.");
            }

            // An unchanged name returns without calling commitEdit, so the cell stays in edit mode
            // until commitOrCancelEdit cancels it.
            if(renamed.equals(set)) {
                return;
            }

            RenameCompSetCommand cmd = new RenameCompSetCommand(model, renamed);
            // The cell shows the new set before the command reaches the model, so the row does not
            // briefly show the old name.
            commitEdit(renamed);
            model.post(cmd);
        });

        nameField.focusedProperty().addListener((InvalidationListener) observable -> {
            if(!nameField.isFocused()) {
                // Deferred so the event that moved focus finishes before the edit is ended.
                FxThreads.runLater(() -> commitOrCancelEdit());
            }
        });

        cellBox.setOnMousePressed(evt -> commitOrCancelEdit());

        addEventFilter(MouseEvent.MOUSE_PRESSED, evt -> {
            long thisClickTime = System.currentTimeMillis();
            // Example: presses at 1000 ms and 1500 ms on a selected row give 500 < 700, so
            // doubleClicked becomes true. The same presses on an unselected row give false.
            doubleClicked = !isEditing() && isSelected() && (thisClickTime - lastClickTime) < 700;

            lastClickTime = isEditing() ? 0 : thisClickTime;

            // While another row is editing, the press is consumed and focus moves to the list
            // view. The editing row's name field then loses focus and ends its own edit, instead
            // of this row reacting.
            int editing = getListView().getEditingIndex();
            if(editing >= 0 && editing != getIndex()) {
                evt.consume();
                getListView().requestFocus();
            }
        });

        // Despite its name, this call installs the drag-and-drop handlers that reset removes.
        stopAnimation();

    }

    @Override
    protected void reset() {
        // Handlers are cleared before the base reset, so a recycled cell carries no drop behavior
        // until it installs them again.
        setOnDragOver(null);
        setOnDragDropped(null);
        setOnDragEntered(null);
        setOnDragExited(null);
        super.reset();
    }

    @Override
    protected void updateCellItem(CompoundSet item, boolean empty) {

        // Skipping an equal item keeps an edit in progress from being torn down when the list
        // re-sends the same set.
        if(ObjectUtils.areEqual(item, getItem())) {
            return;
        }

        super.updateCellItem(item, empty);
        // Editability follows the set, so empty cells and read-only sets never enter edit mode.
        setEditable(item != null && item.isEditable());
    }

    @Override
    public void startEdit() {
        // A press within 350 ms counts as a fast click. If it was not a qualifying double click,
        // for example the first click that selected the row, the edit request is cancelled through
        // edit(-1).
        boolean isDouble = System.currentTimeMillis() - lastClickTime < 350;

        if(!isEditable() || !getListView().isEditable() || (isDouble && !doubleClicked)) {
            getListView().edit(-1);
            return;
        }

        super.startEdit();
        nameField.setValue(getCellText());

        setText(null);

        if(imageView != null) {
            // The icon node is moved into the box. A JavaFX node can have only one parent, so
            // cancelEdit removes it again before setting it as the graphic.
            cellBox.getChildren().setAll(imageView, nameField);
            setGraphic(cellBox);
        } else {
            setGraphic(nameField);
        }

        // Selecting all the text lets typing replace the whole name at once.
        nameField.requestFocus();
        nameField.selectAll();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getCellText());

        // Takes the icon out of the edit box first, so it can become the cell graphic again.
        cellBox.getChildren().remove(imageView);
        setGraphic(imageView);
    }

    private void commitOrCancelEdit() {
        if(isEditing()) {
            // If committing did not end the edit, for example because the name was unchanged,
            // cancelEdit restores the normal display.
            nameField.commit();
            if(isEditing()) {
                cancelEdit();
            }
        }

    }

    private boolean canAcceptDrag(DragEvent evt) {
        // Empty rows and list-based sets can take drops. Smart sets cannot, and neither can the
        // selected row, which is presumably where the drag came from.
        boolean canDrop = getItem() == null || isEmpty() || getItem() instanceof ListCompoundSet;
        canDrop = canDrop &&
                  !isSelected() &&
                  evt.getDragboard().hasContent(CompoundTable.COMPOUND_SET_FORMAT);
        return canDrop;
    }

    private void stopAnimation() {
        setOnDragOver(evt -> {
            if(canAcceptDrag(evt)) {
                evt.acceptTransferModes(TransferMode.COPY);
                evt.consume();
            }
        });

        setOnDragDropped(new DragEventHandler() {
            @Override
            public void handle(DragEvent evt) {
                Dragboard db = evt.getDragboard();
                if(db.hasContent(CompoundTable.COMPOUND_SET_FORMAT)) {
                    Set<String> ids = (Set<String>) db.getContent(CompoundTable.COMPOUND_SET_FORMAT);

                    AbstractTask cmd = null;

                    if(getItem() == null || isEmpty()) {
                        // A drop on an empty row goes to RenameCompCommand with the dragged ids.
                        cmd = RenameCompCommand.create(model, ids);
                    }
                    else if(getItem() instanceof ListCompoundSet) {
                        ListCompoundSet compoundSet = (ListCompoundSet)getItem();
                        cmd = AddToCompoundSetCommand.create(model, compoundSet, ids);
                    }

                    // A drop on a smart set makes no command. The event is still consumed and the
                    // highlight cleared, but the drop is not marked complete.
                    if(cmd != null) {
                        model.execute(cmd);
                        evt.setDropCompleted(true);
                    }

                    pseudoClassStateChanged(dragOverClass, false);
                    evt.consume();
                }
            }
        });

        setOnDragEntered(evt -> {
            // Empty rows accept drops but are never highlighted, because the item must be non-null
            // here.
            boolean canDrop = canAcceptDrag(evt) && getItem() != null;
            pseudoClassStateChanged(dragOverClass, canDrop);
        });

        setOnDragExited(evt -> pseudoClassStateChanged(dragOverClass, false));
    }

}
