/*
 * Gives list cells drag-and-drop feedback: installHandlers attaches drag-over, drop, exit and
 * item-change handlers to a cell, while subclasses decide which cells take part and what a drop
 * does. During a drag, CSS classes mark whether the drop lands before or after a cell, with a
 * separate class before the first row. One remembered cell, the last row of the list, carries the
 * "drop-after" marker while the pointer is over empty cells below the items. The list view's
 * focused pseudo-class is forced on during an accepted drag and cleared on exit unless the list
 * really has focus.
 */
package bratenia.ccma.ui.widgets;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.scene.control.ListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

public abstract class ListCellDropHandler {

    /**
     * Every update removes all three classes before adding one, so a cell carries at most one
     * marker.
     */
    private static final Set DROP_STYLE_CLASSES = Sets.newHashSet(
            new String[]{ "drop-before-first", "drop-before", "drop-after" });
    /**
     * Shared by all cells installed through this handler; it tracks the cell holding the last item
     * so empty cells below it can mark it.
     */
    private ListCell highlightedCell = null;

    protected final DataFormat dataFormat;

    
    
    protected ListCellDropHandler(DataFormat format) {
        Preconditions.checkNotNull(format);
        dataFormat = format;
    }
    
    
    
    @SuppressWarnings("unchecked")
    public void installHandlers(final ListCell<?> cell) {
        Preconditions.checkNotNull(cell);
        
        cell.addEventHandler(DragEvent.DRAG_OVER, event -> {
            // By default only drags whose dragboard holds dataFormat are accepted, and only as
            // MOVE.
            if (acceptsDrag(cell, event)) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
                if (isAcceptingCell(cell)) {                 
                    // The upper half of a filled cell marks a drop before it, the lower half after
                    // it; e.g. in a 24-pixel cell, local y 10 is before and y 15 after.
                    if (!cell.isEmpty() && isDropInUpperHalf(cell, event)) {
                        cell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                        cell.getStyleClass().add(cell.getIndex()==0
                                ? "drop-before-first" : "drop-before");
                    }
                    else if (!cell.isEmpty()) {
                        cell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                        cell.getStyleClass().add("drop-after");
                    }
                    else if (highlightedCell != null) {
                        if (highlightedCell.getItem() == null) {
                            highlightedCell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                            highlightedCell = null;

                        }
                        else {
                            highlightedCell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                            highlightedCell.getStyleClass().add("drop-after");
                        }
                    }
                }             
                cell.getListView().pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), true);
            }
        });
        
        cell.addEventHandler(DragEvent.DRAG_DROPPED, event -> {
            if (event.getDragboard().hasContent(dataFormat)) {
                handleDrop(cell, event);
            }
        });
        
        cell.addEventHandler(DragEvent.DRAG_EXITED, event -> {          
            if (isAcceptingCell(cell)) {
                cell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                // Leaving an empty cell also clears the marker drawn on the remembered last cell.
                if (cell.isEmpty() && highlightedCell != null) {
                    highlightedCell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                }               
            }
            if (!cell.getListView().isFocused()) {
                cell.getListView().pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), false);
            }
        });

        // When a cell takes an item and sits at the last index, it becomes the remembered cell and
        // the previous one loses its drop classes.
        cell.itemProperty().addListener((ChangeListener) (ObservableValue value, Object oldItem, Object newItem) -> {            
                if (cell.getListView() != null && isAcceptingCell(cell)
                        && cell.getIndex() == cell.getListView().getItems().size() - 1
                        && highlightedCell != cell) {
                    if (highlightedCell != null) {
                        highlightedCell.getStyleClass().removeAll(DROP_STYLE_CLASSES);
                    }
                    highlightedCell = cell;
                }           
        });
    }

    protected final boolean isDropInUpperHalf(ListCell cell, DragEvent event) {
        // Converts the scene point into cell coordinates and compares it with half the cell's
        // height.
        return cell.sceneToLocal(event.getSceneX(), event.getSceneY()).getY() < cell.getHeight()/2;
    }

    protected abstract boolean isAcceptingCell(ListCell cell);

    protected abstract void handleDrop(ListCell cell, DragEvent event);

    /**
     * Subclasses may override this to add conditions; the default looks only at the data format.
     */
    protected boolean acceptsDrag(ListCell cell, DragEvent event) {
        assert cell != null;       
        return event.getDragboard().hasContent(dataFormat);
    }

}
