/*
 * Each constant gives the column framework, through ColumnMeta, a fixed id, a header text and a
 * preferred width, which is scaled only when it is read.
 */
package bratenia.ccma.common.ui.table.columns;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.markup.UiScale;

/**
 * Columns that every compound table offers, taken from the row's library compound.
 */
public enum CommonColumnKey implements ColumnMeta<Object, Object> {
    NAME("name", CommonMessages.cmpTableNameColumnHeaderText$, 14),
    FIT_STYLE("fitstyle", CommonMessages.cmpTableFitStyleHeaderText$, 7),
    UUID("uuid", CommonMessages.cmpTableUUIDHeaderText$, 18);

    private final String id;
    private final String name;
    private final double prefWidth;

    CommonColumnKey(String id, String name, double prefWidth) {
        this.id = id;
        this.name = name;
        this.prefWidth = prefWidth;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The same header text is returned whether or not an abbreviated one is asked for.
     */
    @Override
    public String getName(boolean abbreviated) {
        return name;
    }

    /**
     * The stored width, such as 14 for NAME, stays unscaled and goes through UiScale.scale on
     * every call.
     */
    @Override
    public double getPrefWidth() {
        return UiScale.scale(prefWidth);
    }
}
