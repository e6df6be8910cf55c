package bratenia.ccma.libman.compoundtable;

import bratenia.ccma.a.b.quickfilter.CommentFilter;
import bratenia.ccma.a.b.quickfilter.CompositeFilter;
import bratenia.ccma.a.b.quickfilter.CompoundQuickFilterField;
import bratenia.ccma.a.b.quickfilter.IdFilter;
import bratenia.ccma.a.b.quickfilter.NameColumnFilter;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.ui.menu.ToolbarButton;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The bar above the Library Manager's compound table: the quick filter, which shows only the
 * compounds whose name, CCID or comment match what is typed, and the table's column chooser.
 */
public final class CompoundTableActions extends ToolBar {
    private final LibmanTool tool;
    private final CompoundQuickFilterField filterField = new LibraryFilterField();
    private final QuickFilterListener filterListener;

    public CompoundTableActions(final LibmanTool tool) {
        this.tool = Preconditions.checkNotNull(tool);
        filterListener = () -> tool.getFileHandler().setFilter(filterField.getFilterTerm());
        filterField.addRefilterListener(filterListener);
        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        getItems().addAll(filterField, spacer, new ToolbarButton(tool.getActions().changeColumnsAction));
        getStyleClass().add("libman-table-toolbar");
    }

    public void dispose() {
        filterField.removeRefilterListener(filterListener);
        filterField.dispose();
    }

    /** The quick filter over the library's compounds: all fields at once, or one of them. */
    private static final class LibraryFilterField extends CompoundQuickFilterField {
        private static final FilterFactory NAME = new NameColumnFilter();
        private static final FilterFactory ID = new IdFilter();
        private static final FilterFactory COMMENT = new CommentFilter();
        private static final List<FilterFactory> FILTERS =
            ImmutableList.of(new CompositeFilter(ImmutableList.of(NAME, ID, COMMENT)), NAME, ID, COMMENT);

        @Override
        protected List getFilters() {
            return FILTERS;
        }
    }
}
