package bratenia.ccma.common.ui.table.row;

import javafx.scene.control.TableRow;

/**
 * A row of a compound table; {@link #dispose} releases what the row holds once the table is gone.
 */
public class RowBase extends TableRow {

    /** Shows the given item, as the table does when it reuses the row. */
    public void setRow(Object item, boolean empty) {
        updateItem(item, empty);
    }

    public void dispose() {
        setContextMenu(null);
        updateItem(null, true);
    }
}
