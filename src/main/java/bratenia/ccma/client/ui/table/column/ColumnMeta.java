package bratenia.ccma.client.ui.table.column;

import bratenia.ccma.markup.UiScale;

/**
 * The definition of a table column (usually an enum constant): its id, under which the column
 * layout is saved, its header name or icon, its widths, and whether its cells can be copied.
 *
 * @param <S> the type of the rows
 * @param <T> the type of the cell values
 */
public interface ColumnMeta<S, T> {

    /** The id of the column, in lower case. */
    String getId();

    /** The header text, abbreviated if asked (e.g. for a narrow header). */
    String getName(boolean abbreviated);

    default String getLabel(boolean abbreviated) {
        return getName(abbreviated);
    }

    /** The path of the header icon, or null for a text header. */
    default String getIconPath() {
        return null;
    }

    default double getMinWidth() {
        return UiScale.scale(2);
    }

    default double getPrefWidth() {
        return UiScale.scale(8);
    }

    default double getMaxWidth() {
        return Double.MAX_VALUE;
    }

    default boolean isResizable() {
        return true;
    }

    /** Whether the cell context menu offers to copy a cell of this column. */
    default boolean isCopyable() {
        return true;
    }
}
