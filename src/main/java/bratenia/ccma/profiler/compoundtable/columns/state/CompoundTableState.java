package bratenia.ccma.profiler.compoundtable.columns.state;

import bratenia.ccma.common.ui.table.columns.state.TableState;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;

import javafx.scene.control.TableColumn;

/**
 * The sort state of the Profiler's compound table. The maximum concentration depends on the
 * spectrum, so sorting by it is not carried over to new rows.
 */
public final class CompoundTableState extends TableState {

    @Override
    protected boolean isRestorable(TableColumn column) {
        return super.isRestorable(column) && column.getUserData() != ColumnKey.MAXIMUM_CONC;
    }
}
