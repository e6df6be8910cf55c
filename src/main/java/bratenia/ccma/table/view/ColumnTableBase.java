package bratenia.ccma.table.view;

import bratenia.ccma.filter.FilterTerm;

import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;

/**
 * A table whose rows are the source items that pass its quick filter term, sorted by the table's
 * sort order.
 *
 * @param <S> the type of the rows
 */
public class ColumnTableBase<S> extends TableView<S> {

    private final ObservableList<S> sourceItems = FXCollections.observableArrayList();
    private final FilteredList<S> filteredItems = new FilteredList<>(sourceItems);
    private final SortedList<S> sortedItems = new SortedList<>(filteredItems);
    private FilterTerm filter = null;

    public ColumnTableBase() {
        sortedItems.comparatorProperty().bind(comparatorProperty());
        setItems(sortedItems);
    }

    /** All rows, whether the filter shows them or not. */
    public final ObservableList<S> getSourceItems() {
        return sourceItems;
    }

    /** Shows only the rows the term matches; null shows all. */
    public void setFilter(FilterTerm term) {
        filter = term;
        filteredItems.setPredicate(term == null ? null : term::matches);
    }

    public final FilterTerm getFilter() {
        return filter;
    }

    /** The index among the shown rows of the row, or -1. */
    public int indexOf(Object row) {
        return getItems().indexOf(row);
    }

    /** The index among the shown rows of the row with the given key (see {@link #getRowKey}), or -1. */
    public int indexOfCompound(Object key) {
        ObservableList<S> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(getRowKey(items.get(i)), key)) return i;
        }
        return -1;
    }

    /** The key that identifies a row (e.g. its compound id); the row itself by default. */
    protected Object getRowKey(S row) {
        return row;
    }

    /** Releases the table: unbinds the sorting and clears the rows. */
    public void dispose() {
        sortedItems.comparatorProperty().unbind();
        sourceItems.clear();
    }
}
