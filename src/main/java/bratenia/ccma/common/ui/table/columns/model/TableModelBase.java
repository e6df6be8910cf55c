package bratenia.ccma.common.ui.table.columns.model;

import bratenia.ccma.table.ConfigurableTableView;

import com.google.common.base.Preconditions;

import javafx.scene.control.TableColumn;

/**
 * Supplies the values of a configurable table's columns: each column of the table is handed to
 * {@link #bindColumn}, which installs the column's cell value factory.
 */
public abstract class TableModelBase {
    private final ConfigurableTableView view;

    protected TableModelBase(ConfigurableTableView view) {
        Preconditions.checkNotNull(view);
        this.view = view;
    }

    public final ConfigurableTableView getView() {
        return view;
    }

    /**
     * Installs the cell value factory of the given column.
     *
     * @return whether this model supplies the column's values.
     */
    public abstract boolean bindColumn(TableColumn column);

    /** Binds every column of the table. */
    public void bindColumns() {
        for (Object column : view.getColumns()) {
            bindColumn((TableColumn) column);
        }
    }

    public void dispose() {
        for (Object column : view.getColumns()) {
            ((TableColumn) column).setCellValueFactory(null);
        }
    }
}
