/*
 * Builds a context menu that copies a value cell's text to the system clipboard, offered only when
 * the clicked node is a ValueTableCell whose column metadata marks it copyable. Each populate call
 * clears the items, captures the cell text into the shared text field, and rewires the single
 * reusable copy item's action and label; reset clears both the action and the text.
 */
package bratenia.ccma.table;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.table.cell.ValueTableCell;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.StringUtils2;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * A Copy To Clipboard context menu for value cells.
 */
public class CellCopyMenu extends ContextMenuBase {

    /**
     * One item instance is reused across menus; its text, action and disabled state are replaced
     * on each matching populate.
     */
    private final ActionItem copyItem = new ActionItem("", IconLoader.loadIcon("/graphics/icons/common/24x24/copy.png"));

    /**
     * Captured when the menu opens, so the action copies the value as shown then, not as it is
     * when clicked.
     */
    private String text = "";


    /**
     * Clears the copy action and the text to copy.
     */
    public void reset() {
        copyItem.setOnAction(null);
        text = "";
    }

    @Override
    protected boolean populate(Node source) {
        getItems().clear();

        ColumnMeta meta = null;
        ConfigurableTableView table = null;
        ValueTableCell cell = null;

        if (source instanceof ValueTableCell) {
            cell = (ValueTableCell)source;
            table = (ConfigurableTableView)cell.getTableView();
            TableColumn column = cell.getTableColumn();
            meta = column == null ? null : (ColumnMeta)column.getUserData();
        }

        // A non-cell source, a cell with no column, a column without metadata or a non-copyable
        // column all leave the menu empty.
        if (table != null && cell != null && meta != null && meta.isCopyable()) {
            text = cell.getCellText();
            copyItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if (!StringUtils2.isEmpty(text)) {
                        ClipboardContent clipboard = new ClipboardContent();
                        clipboard.putString(text);
                        Clipboard.getSystemClipboard().setContent(clipboard);
                    }
                }
            });
            copyItem.setText(CommonMessages.printf(CommonMessages.cmpTableCopyToClipboardActionName$, meta.getName(false)));
            boolean enabled = !StringUtils2.isEmpty(text);
            // Disabled when the text is empty or the selection is not exactly one row; for
            // example, two selected rows disable it even on a non-empty cell.
            copyItem.setDisable(!enabled || table.getSelectionModel().getSelectedItems().size() != 1);

            getItems().add(new SeparatorMenuItem());
            getItems().add(copyItem);

        }

        // The result reports whether any item was added.
        return !getItems().isEmpty();
    }

}
