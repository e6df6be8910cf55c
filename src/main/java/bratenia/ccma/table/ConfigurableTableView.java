package bratenia.ccma.table;

import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.client.ui.table.column.StandardColumns;
import bratenia.ccma.common.ui.table.columns.cell.ColumnModel;
import bratenia.ccma.common.ui.table.columns.model.TableModelBase;
import bratenia.ccma.common.ui.table.columns.state.TableState;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.table.cell.ValueTableCell;
import bratenia.ccma.table.view.ColumnLayoutTable;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;

/**
 * A compound table whose columns the user can show, hide, order and size (kept in the preferences
 * under a settings key, see {@link ColumnLayoutTable}). Its rows are the library compounds of the
 * active compound sets. Subclasses supply the column values ({@link #createValueModel}), the cells
 * ({@link #createDefaultModel}) and how the sort order is kept ({@link #createTableState}).
 *
 * @param <S> the type of the rows
 */
public abstract class ConfigurableTableView<S> extends ColumnLayoutTable implements SelectionObserver {
    private final Set<ValueTableCell> cells = Collections.newSetFromMap(new WeakHashMap<>());
    private final BooleanProperty selectionLock = new SimpleBooleanProperty(false);
    private int loadGeneration = 0;
    private final BooleanProperty updating = new SimpleBooleanProperty(false);

    protected ConfigurableTableView(TableOwner owner, Set<? extends ColumnMeta> columnMetas, String settingsKey) {
        super(owner, withStatusColumn(columnMetas), settingsKey);
        for (Object column : getColumns()) {
            bindColumn((TableColumn) column);
        }
        updateDisabled();
    }

    /** Validating tables show their rows' errors in the status column, so every table has one. */
    private static Set<ColumnMeta> withStatusColumn(Set<? extends ColumnMeta> columnMetas) {
        Set<ColumnMeta> metas = new LinkedHashSet<>(columnMetas);
        metas.add(StandardColumns.STATUS);
        return metas;
    }

    private void bindColumn(TableColumn column) {
        createDefaultModel().bindColumn(column);
        TableModelBase model = createValueModel();
        if (model == null || !model.bindColumn(column)) {
            Log.log("WARNING: no values for table column " + column.getId());
        }
    }

    public TableOwner getTableOwner() {
        return getOwner();
    }

    public TableOwner getContext() {
        return getTableOwner();
    }

    /** The cell factory of the columns; a text cell for every column by default. */
    protected abstract ColumnModel createDefaultModel();

    /** The model that supplies the column values. */
    protected abstract TableModelBase createValueModel();

    /** How the sort order is kept while the rows are replaced. */
    protected TableState createTableState() {
        return new TableState();
    }

    /** The context menu of the rows, or null for none. */
    public ContextMenu getTableContextMenu() {
        return null;
    }

    public TableColumn getColumn(ColumnMeta columnMeta) {
        return findColumn(columnMeta);
    }

    /** While true, selection changes of the table are not passed on to the document. */
    public final BooleanProperty selectionLockProperty() {
        return selectionLock;
    }

    /** True while the rows are being replaced; the selection is passed on once it turns false. */
    public final BooleanProperty updatingProperty() {
        return updating;
    }

    /** The index of the row of the given compound (or row), -1 when it has none. */
    public int getRowIndex(Object row) {
        return indexOf(row);
    }

    /** The context menu of the rows, or null for none. */
    public ContextMenu getRowContextMenu() {
        return getTableContextMenu();
    }

    /** Every row, including those the filter hides. */
    public final ObservableList getVisibleItems() {
        return getSourceItems();
    }

    /** Keeps track of a cell of this table, so the table can refresh it. */
    public void registerCell(ValueTableCell cell) {
        cells.add(cell);
        cell.setContextMenu(getRowContextMenu()); // shown on the cell, so CellCopyMenu can copy its text
    }

    /** Redraws every cell, for instance after a unit change. */
    public void refreshCells() {
        for (ValueTableCell cell : ImmutableSet.copyOf(cells)) {
            cell.updateItem(cell.getItem(), cell.isEmpty());
        }
    }

    /**
     * A compound was loaded into, or dropped from, the profile's compound cache: the values its row
     * shows (status, concentration, cluster state) changed, so the cells are drawn again.
     */
    @Override
    public void entryChanged(CompoundId compound, boolean present) {
        FxThreads.runOnFxThread(this::refreshCells);
    }

    /** The cache finished loading a batch of compounds. */
    @Override
    public void loadingFinished() {
        FxThreads.runOnFxThread(this::refreshCells);
    }

    /**
     * The compounds of the rows shown in the table's viewport, in no particular order; all rows
     * the filter lets through while no cell has been laid out yet.
     */
    public Set<CompoundId> getVisibleCompoundIds() {
        final Set<CompoundId> ids = new LinkedHashSet<>();
        boolean anyCell = false;
        for (ValueTableCell cell : ImmutableSet.copyOf(cells)) {
            final javafx.scene.control.TableRow row = cell.getTableRow();
            if (cell.isVisible() && !cell.isEmpty() && row != null && row.getItem() != null) {
                anyCell = true;
                addCompoundId(ids, row.getItem());
            }
        }
        if (!anyCell) {
            for (Object row : getItems()) {
                addCompoundId(ids, row);
            }
        }
        return ids;
    }

    /** The compounds of the selected rows, in selection order. */
    public Set<CompoundId> getSelectedCompoundIds() {
        final Set<CompoundId> ids = new LinkedHashSet<>();
        for (Object row : getSelectionModel().getSelectedItems()) {
            addCompoundId(ids, row);
        }
        return ids;
    }

    private void addCompoundId(final Set<CompoundId> ids, final Object row) {
        final Object key = row == null ? null : getRowKey(row);
        if (key instanceof CompoundId) {
            ids.add((CompoundId) key);
        }
    }

    /** Disables the table while it has no columns to show. */
    protected void updateDisabled() {
        setDisable(getColumns().isEmpty());
    }

    @Override
    public int indexOf(Object row) {
        return row instanceof BaseCompound ? super.indexOf(row) : indexOfCompound(row);
    }

    @Override
    protected Object getRowKey(Object row) {
        return row instanceof BaseCompound ? ((BaseCompound) row).getCompound() : row;
    }

    /**
     * Shows the library compounds of the given compound sets. They are loaded in the background;
     * the sort order is kept.
     */
    public void updateActiveCsets(final Set csets) {
        final int generation = ++loadGeneration;
        final Set<CompoundSet> sets = ImmutableSet.copyOf(csets);
        updating.set(true);
        FxThreads.runInBackground(() -> {
            final Set<bratenia.ccma.compound.Compound> loaded = Sets.newLinkedHashSet();
            for (CompoundSet set : sets) {
                // a library closed meanwhile (at exit) has no compounds to show
                Set<bratenia.ccma.compound.Compound> compounds = LibraryDatabase.getInstance().isOpen()
                    ? LibraryDatabase.getInstance().compoundsOf(set, null, null) : null;
                loaded.addAll(compounds == null ? Collections.<bratenia.ccma.compound.Compound>emptySet() : compounds);
            }
            FxThreads.runOnFxThread(() -> {
                if (generation == loadGeneration) {
                    // the in-memory library is read on the FX thread only
                    final Set<BaseCompound> rows = Sets.newLinkedHashSet();
                    final CompoundLibrary library = LibraryDatabase.getCompoundLibrary();
                    for (bratenia.ccma.compound.Compound compound : loaded) {
                        BaseCompound row = library.getCompound(compound.getCompound());
                        if (row != null) {
                            rows.add(row);
                        }
                    }
                    TableState state = createTableState();
                    state.capture(this);
                    // rows that stay keep their selection, also when a set's members or the sets
                    // changed (a Pin or a fit changes the Pinned and Fitted sets)
                    final Set<BaseCompound> added = Collections.newSetFromMap(new IdentityHashMap<>());
                    added.addAll(rows);
                    getSourceItems().removeIf(row -> !added.remove(row));
                    getSourceItems().addAll(added);
                    state.restore(this);
                    updateDisabled();
                    updating.set(false);
                }
            });
        });
    }

    @Override
    public void dispose() {
        cells.clear();
        super.dispose();
    }
}
