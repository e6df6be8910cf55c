/*
 * Describes a single table column, the compound name, giving the column framework its id, header
 * text and UI-scaled preferred width.
 */
package bratenia.ccma.core.ui.table.column;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;

/**
 * The columns of the Library Manager's compound table.
 */
public enum SpectrumData implements ColumnMeta<Object, Object>
{
    /** the compound's name */
    NAME;

    @Override
    public String getId()
    {
        // The constant's name in lower case, so NAME gives "name".
        return name().toLowerCase();
    }

    @Override
    public String getName(final boolean abbreviated)
    {
        // The same header text whether or not an abbreviated name is asked for.
        return CommonMessages.cmpTableNameColumnHeaderText$;
    }

    @Override
    public double getPrefWidth()
    {
        return UiScale.scale(20);
    }
}
