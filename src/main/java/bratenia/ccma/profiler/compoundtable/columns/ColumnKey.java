/*
 * Lists the compound table columns the Profiler adds, each with an id, a header text, a preferred
 * width before scaling and an optional icon; the icon columns are the fixed-width ones.
 */
package bratenia.ccma.profiler.compoundtable.columns;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.profiler.Messages;

/**
 * The Profiler's own compound table columns: the fit results and annotations of each compound.
 */
public enum ColumnKey implements ColumnMeta<Object, Object> {
    /**
     * The third argument is the width in unscaled units, which getPrefWidth multiplies through
     * UiScale.
     */
    CONCENTRATION("concentration", Messages.cmpTableConcHeaderText$, 9, null),
    MAXIMUM_CONC("maxconc", Messages.cmpTableMaxConcHeaderText$, 9, null),
    COLOR("color", Messages.cmpTableColorHeaderText$, 4, null),
    /**
     * An icon path makes the column not resizable, so STARRED and PINNED keep their scaled width
     * of 3.
     */
    STARRED("starred", Messages.cmpTableStarredHeaderText$, 3, "/graphics/icons/profiler/comptable/14x14/starred.png"),
    PINNED("pinned", Messages.cmpTablePinnedHeaderText$, 3, "/graphics/icons/profiler/comptable/14x14/pinned.png"),
    AREA("area", Messages.cmpTableAreaHeaderText$, 9, null),
    AUTOFIT("autofit", Messages.cmpTableAutofitHeaderText$, 7, null),
    MATCHED("matched", Messages.cmpTableMatchedHeaderText$, 6, null),
    TRANSFORMED("transformed", Messages.cmpTableTransformedHeaderText$, 7, null);

    private final String id;
    private final String name;
    private final double prefWidth;
    private final String iconPath;

    ColumnKey(String id, String name, double prefWidth, String iconPath) {
        this.id = id;
        this.name = name;
        this.prefWidth = prefWidth;
        this.iconPath = iconPath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName(boolean abbreviated) {
        // The same header is returned whether or not an abbreviation is asked for.
        return name;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    @Override
    public double getPrefWidth() {
        return UiScale.scale(prefWidth);
    }

    @Override
    public boolean isResizable() {
        // True only for the columns without an icon.
        return iconPath == null;
    }
}
