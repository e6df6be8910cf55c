package bratenia.ccma.common.ui.table.columns.cell;

import bratenia.ccma.table.cell.ValueTableCell;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Makes the cells of a configurable table's columns. Columns the model has no special cell for get
 * a text cell: collections are joined, colours drawn as a swatch.
 */
public class ColumnModel {
    private final Set<ValueTableCell> cells = Collections.newSetFromMap(new WeakHashMap<>());

    /** Installs the cell factory of the column. */
    public void bindColumn(TableColumn column) {
        column.setCellFactory(c -> {
            ValueTableCell cell = createCell((TableColumn) c);
            if (cell == null) {
                cell = new TextCell();
            }
            cells.add(cell);
            return cell;
        });
    }

    /**
     * @return a cell of the column's own kind, or null for a text cell.
     */
    protected ValueTableCell createCell(TableColumn column) {
        return null;
    }

    public void dispose() {
        for (ValueTableCell cell : Sets.newHashSet(cells)) {
            if (cell instanceof ValueCell) {
                ((ValueCell) cell).dispose();
            }
        }
        cells.clear();
    }

    /** Shows a value as text, a collection as a comma-separated list and a colour as a swatch. */
    private static final class TextCell extends ValueTableCell {
        @Override
        public String getCellText() {
            Object item = getItem();
            if (item == null || item instanceof Color) {
                return "";
            }
            return item instanceof Collection ? Joiner.on(", ").join((Collection) item) : item.toString();
        }

        @Override
        public void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(!empty && item instanceof Color ? new Rectangle(12, 12, (Color) item) : null);
        }
    }
}
