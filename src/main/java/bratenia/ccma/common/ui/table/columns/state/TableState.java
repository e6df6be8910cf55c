package bratenia.ccma.common.ui.table.columns.state;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Remembers a table's sort order while its rows are replaced, so the new rows come up sorted the
 * same way.
 */
public class TableState {
    private final List<TableColumn> sortOrder = Lists.newArrayList();
    private final List<TableColumn.SortType> sortTypes = Lists.newArrayList();

    /** Records the table's current sort columns and directions. */
    public void capture(TableView table) {
        sortOrder.clear();
        sortTypes.clear();
        for (Object column : table.getSortOrder()) {
            sortOrder.add((TableColumn) column);
            sortTypes.add(((TableColumn) column).getSortType());
        }
    }

    /** Sorts the table again by the recorded columns that may be restored. */
    public void restore(TableView table) {
        List<TableColumn> order = Lists.newArrayList();
        for (int i = 0; i < sortOrder.size(); i++) {
            TableColumn column = sortOrder.get(i);
            if (table.getColumns().contains(column) && isRestorable(column)) {
                column.setSortType(sortTypes.get(i));
                order.add(column);
            }
        }
        table.getSortOrder().setAll(order);
    }

    /** Whether a column may be sorted by again once the rows changed. */
    protected boolean isRestorable(TableColumn column) {
        return column.isVisible();
    }

    public void dispose() {
        sortOrder.clear();
        sortTypes.clear();
    }
}
