package bratenia.ccma.h.compoundtable.cell;

import bratenia.ccma.common.ui.table.columns.cell.ColumnModel;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.table.cell.ValueTableCell;

import javafx.scene.control.TableColumn;

/**
 * The cells of the Profiler's compound table: an editable concentration cell and pin and star
 * toggles; the other columns show text.
 */
public final class DefaultColumnModel extends ColumnModel {

    @Override
    protected ValueTableCell createCell(TableColumn column) {
        ValueTableCell cell = null;
        if (column.getUserData() == ColumnKey.CONCENTRATION) {
            cell = new ConcentrationCell();
        } else if (column.getUserData() == ColumnKey.PINNED) {
            cell = new PinnedCell();
        } else if (column.getUserData() == ColumnKey.STARRED) {
            cell = new StarredCell();
        }
        return cell;
    }
}
