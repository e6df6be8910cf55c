package bratenia.ccma.profiler.compoundtable;

import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.selection.SelectionPane;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * The bar above the Profiler's compound table: its quick filter, which limits the table to the
 * compounds matching a name, comment, id or peak location.
 */
public final class CompoundTableController extends HBox {
    private final SelectionPane filterField;

    public CompoundTableController(ProfilerApplication context) {
        Preconditions.checkNotNull(context);
        filterField = new SelectionPane(context);
        HBox.setHgrow(filterField, Priority.ALWAYS);
        setPadding(new Insets(UiScale.scale(0.25)));
        getChildren().add(filterField);
    }

    public QuickFilterField getFilterField() {
        return filterField;
    }

    /** The table's quick filter: its listeners and the term it applies. */
    public CompoundTableController getQuickFilter() {
        return this;
    }

    /** The model whose changes the quick filter's listeners hear of: this bar itself. */
    public CompoundTableController getStateModel() {
        return this;
    }

    /** Clears the filter text and goes back to the default filter, so every compound is shown. */
    public void clearFilter() {
        filterField.reset(true, false);
    }

    public void addListener(QuickFilterListener listener) {
        filterField.addRefilterListener(listener);
    }

    public void removeListener(QuickFilterListener listener) {
        filterField.removeRefilterListener(listener);
    }

    /** The filter term the table applies, or null when it shows every compound. */
    public FilterTerm getTerm() {
        return filterField.getActiveTerm();
    }

    public void dispose() {
        filterField.dispose();
    }
}
