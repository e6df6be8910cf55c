package bratenia.ccma.core.ui.table.model.base;

import bratenia.ccma.client.ui.table.column.StandardColumns;
import bratenia.ccma.common.ui.table.columns.CommonColumnKey;
import bratenia.ccma.common.ui.table.columns.model.TableModelBase;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.ui.table.model.PrioritizedIndicator;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.table.ConfigurableTableView;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;

/**
 * A table model whose rows are the compounds of a compound table: it keeps one {@link Row} of
 * observable values per compound shown, builds rows as compounds appear and binds the common
 * columns; subclasses add their own columns and keep their row values current.
 */
public abstract class BaseTableModel extends TableModelBase {
    private final Map<Compound, Row> rows = Maps.newLinkedHashMap();
    private final ListChangeListener itemsListener = change -> syncRows(true);

    protected BaseTableModel(ConfigurableTableView view) {
        super(view);
        view.getSourceItems().addListener(itemsListener);
        // Subclasses are not built yet, so their values are filled in by their first refresh.
        syncRows(false);
    }

    /** The values of one compound's row. */
    public static class Row {
        private final Compound compound;
        private final ObjectProperty<ImmutableSortedSet<PrioritizedIndicator>> warnings =
                new SimpleObjectProperty<>(ImmutableSortedSet.of());

        public Row(Compound compound) {
            this.compound = compound;
        }

        public final Compound getCompound() {
            return compound;
        }

        public final ObjectProperty<ImmutableSortedSet<PrioritizedIndicator>> warningsProperty() {
            return warnings;
        }
    }

    @Override
    public void dispose() {
        getView().getSourceItems().removeListener(itemsListener);
        rows.clear();
        super.dispose();
    }

    /** The compounds that have a row. */
    protected final Set getCompounds() {
        return Collections.unmodifiableSet(rows.keySet());
    }

    protected abstract Row newRow(Compound compound);

    protected Row getRow(Compound compound) {
        Row row = rows.get(compound);
        if (row == null) {
            row = newRow(compound);
            rows.put(compound, row);
        }
        return row;
    }

    /** Recomputes every value of the compound's row. */
    protected void refreshRow(Compound compound) {
        updateWarnings(compound);
    }

    public final void refreshAll() {
        for (Compound compound : rows.keySet().toArray(new Compound[0])) {
            refreshRow(compound);
        }
    }

    /** Clears the row's warnings; subclasses add the warnings that apply. */
    protected void updateWarnings(Compound compound) {
        if (rows.containsKey(compound)) {
            rows.get(compound).warningsProperty().set(ImmutableSortedSet.of());
        }
    }

    /** Binds the status column to the row warnings and the common columns to the library compound. */
    @Override
    public boolean bindColumn(TableColumn column) {
        Object key = column.getUserData();
        boolean bound = true;
        if (key == StandardColumns.STATUS) {
            column.setCellValueFactory(features -> getRow(compoundOf(features)).warningsProperty());
        } else if (key == CommonColumnKey.NAME) {
            column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(baseOf(features).getName()));
        } else if (key == CommonColumnKey.FIT_STYLE) {
            column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(baseOf(features).getAnalysisMethod()));
        } else if (key == CommonColumnKey.UUID) {
            column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(baseOf(features).getUuid()));
        } else {
            bound = false;
        }
        return bound;
    }

    private static BaseCompound baseOf(Object features) {
        return (BaseCompound) ((TableColumn.CellDataFeatures) features).getValue();
    }

    private static Compound compoundOf(Object features) {
        return (Compound) baseOf(features).getCompound();
    }

    /** Adds rows for compounds newly shown and drops those of compounds removed. */
    private void syncRows(boolean refresh) {
        Set<Compound> shown = Sets.newHashSet();
        for (Object item : getView().getSourceItems()) {
            shown.add((Compound) ((BaseCompound) item).getCompound());
        }
        rows.keySet().retainAll(shown);
        for (Compound compound : shown) {
            if (!rows.containsKey(compound)) {
                getRow(compound);
                if (refresh) {
                    refreshRow(compound);
                }
            }
        }
    }
}
