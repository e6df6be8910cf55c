package bratenia.ccma.core.ui.table.row;

import bratenia.ccma.common.ui.table.row.RowBase;
import bratenia.ccma.legacyuuid.BaseCompound;

/**
 * A row of the Library Manager's compound table: a library compound, which can be dragged onto a
 * compound set.
 */
public class CompoundTableRow extends RowBase {

    /** The library compound shown, or null for an empty row. */
    public BaseCompound getCompound() {
        return isEmpty() ? null : (BaseCompound) getItem();
    }
}
