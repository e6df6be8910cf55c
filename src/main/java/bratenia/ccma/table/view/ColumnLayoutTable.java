package bratenia.ccma.table.view;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.TableColumn;

/**
 * A TableView that maintains its columns in a persistent layout.
 * A derived class may customize each column by overriding the configureColumn method and
 * look up a column by its ColumnMeta data.
 */
public class ColumnLayoutTable extends ColumnTableBase {

    private final TableOwner owner;
    private final String settingsKey;

    // Saves the column layout when scheduled.
    private final CoalescingTask saveListener = new CoalescingTask() {
        @Override
        public void run() {
            saveLayout();
        }
    };

    private InvalidationListener columnsListener;


    public ColumnLayoutTable(TableOwner owner, Set<? extends ColumnMeta> columnMetas, String settingsKey) {
        Preconditions.checkNotNull(owner);
        this.owner = owner;
        this.settingsKey = settingsKey;
        rebuildColumns(ImmutableSet.copyOf(columnMetas));
        listenColumns();
    }

    @Override
    public void dispose() {
        unlistenColumns();
        super.dispose();
    }

    /**
     * Listens to the parent TableView's columns collection.
     */
    private void listenColumns() {
        columnsListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                saveListener.schedule();
            }
        };
        getColumns().addListener(columnsListener);
    }

    private void unlistenColumns() {
        getColumns().removeListener(columnsListener);
    }

    /**
     * Replaces all the table's columns, ordered and sized according to the column layout read from preferences.
     * Columns that don't appear in the layout are appended at the end and hidden; with no layout, all are shown.
     * 
     * @param queryColumns a set of column definitions. Could be an empty set
     *      but never null.
     */
    private void rebuildColumns(Set<ColumnMeta> queryColumns) {
        // Get the saved layout. Use a linked hash map in order to keep the list of columns ordered
        // as they are saved left-to-right in the table layout.
        Map<String, Double> columnName2Width = loadLayout();

        // Order the query columns according to the layout. For any columns that don't appear in the layout,
        // append them to the end.
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>(queryColumns.size());
        Set<ColumnMeta> unpositionedColumns = new HashSet<ColumnMeta>(queryColumns);
        // Layout order wins: each saved id picks up its matching column, and ids with no matching
        // column are skipped.
        for (String columnId : columnName2Width.keySet()) {
            for (ColumnMeta queryColumn : queryColumns) {
                if (queryColumn.getId().equals(columnId)) {
                    columns.add(queryColumn);
                    unpositionedColumns.remove(queryColumn);
                    break;
                }
            }
        }
        // Unsaved columns come from a hash set, so their order among themselves is not fixed.
        columns.addAll(unpositionedColumns);

        // Build all the columns according to the order and layout.
        List<TableColumn> newColumns = new ArrayList<TableColumn>();
        // This check comes after queryColumns has already been used, so a null set fails earlier.
        if (queryColumns != null) {
            for (ColumnMeta queryColumn : columns) {
                String columnId = queryColumn.getId();
                // Only visible columns are saved, so being in the layout means the column was
                // visible; columns not in it start hidden. With no layout, every column starts visible.
                boolean wasVisible = columnName2Width.isEmpty() || columnName2Width.containsKey(columnId);
                TableColumn column = createColumn(queryColumn, wasVisible, columnName2Width.containsKey(columnId) ? columnName2Width.get(columnId) : -1);
                newColumns.add(column);
            }
        }

        // Alter the columns all at once in the table.
        getColumns().setAll(newColumns);
    }

    // Constructs a column for this table and initializes it from the column metadata.
    private TableColumn createColumn(ColumnMeta columnMeta, boolean initialVisible, double initialWidth) {
        TableColumn column = new TableColumn();
        if (columnMeta.getIconPath() == null) {
            column.setText(columnMeta.getName(true));
        } else {
            column.setGraphic(IconLoader.loadIcon(columnMeta.getIconPath()));
        }
        column.setId(columnMeta.getId());
        column.setUserData(columnMeta);
        column.setMinWidth(columnMeta.getMinWidth());
        column.setMaxWidth(columnMeta.getMaxWidth());
        // A negative width means no saved width, and the column metadata's preferred width is used
        // instead.
        column.setPrefWidth(initialWidth < 0 ? columnMeta.getPrefWidth() : initialWidth);
        column.setResizable(columnMeta.isResizable());
        column.setVisible(initialVisible);

        // Every width or visibility change schedules a save; the coalescing task folds a burst of
        // changes, such as a drag resize, into one save.
        column.widthProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                saveListener.schedule();
            }
        });
        column.visibleProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                saveListener.schedule();
            }
        });

        configureColumn(column);
        return column;
    }

    /**
     * Configures a column for this table.
     * @param column a column for this table
     */
    protected void configureColumn(TableColumn column) {
        assert column != null;
    }

    /**
     * Finds the column whose column metadata is the given instance.
     * 
     * @param columnMeta a column's metadata
     * @return the matching column; null if none
     */
    public TableColumn findColumn(ColumnMeta columnMeta) {
        TableColumn column = null;
        for (Object item : getColumns()) {
            TableColumn c = (TableColumn)item;
            // Matching is by identity of the metadata object, not by equal id.
            if (c.getUserData() == columnMeta) {
                column = c;
                break;
            }
        }
        return column;
    }

    public TableOwner getOwner() {
        return owner;
    }

    /**
     * Saves the current layout in preferences. Excludes any hidden columns.
     */
    private void saveLayout() {
        // An empty column list is never saved, so clearing the columns does not wipe a stored
        // layout.
        if (settingsKey != null && !getColumns().isEmpty()) {
            StringBuffer lb = new StringBuffer();
            for (Object item : getColumns()) {
                TableColumn column = (TableColumn)item;
                double width = column.getWidth();
                Object data = column.getUserData();
                if (column.isVisible() && data instanceof ColumnMeta) {
                    lb.append(((ColumnMeta)data).getId());
                    lb.append('=');
                    // The width is divided by the UI scale and cut to two decimals; for example,
                    // 150 pixels at a factor of 1.5 saves as 100.0. Loading scales it back up.
                    lb.append("" + (int)(width / UiScale.factor * 100) / 100D);
                    lb.append(';');
                }
            }
            Preferences.put(settingsKey, lb.toString());
        }
    }

    /**
     * Restores a previous layout from preferences.
     * Returns an ordered map of column keys to widths; empty if there is no layout or it can't be parsed.
     * 
     * @return an ordered map of column keys to table column widths
     */
    private LinkedHashMap<String, Double> loadLayout() {
        // Careful to use an ordered map.
        LinkedHashMap<String, Double> layout = Maps.newLinkedHashMap();
        String layoutString = settingsKey == null ? null : Preferences.get(settingsKey);
        boolean valid = (layoutString != null);
        if (valid) {
            for (String pair : layoutString.split(";")) {
                // Edge case: No layout (no parse).
                if (StringUtils2.isEmpty(pair)) {
                    continue;
                }
                String[] entry = pair.split("=");
                // Any malformed pair, empty name or width, or bad number makes the whole layout
                // invalid, and it is then cleared rather than partly used.
                if (entry.length != 2) {
                    valid = false;
                    break;
                }
                String columnName = entry[0];
                String columnWidth = entry[1];
                if (StringUtils2.isEmpty(columnName) || StringUtils2.isEmpty(columnWidth)) {
                    valid = false;
                    break;
                }
                try {
                    Double width = Double.valueOf(columnWidth);
                    // Keys are trimmed and keep their case, so they match query ids exactly.
                    layout.put(columnName.trim(),
                            width < 0 ? -1 : width * UiScale.factor);
                } catch (NumberFormatException e) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            layout.clear();
        }
        return layout;
    }

}
