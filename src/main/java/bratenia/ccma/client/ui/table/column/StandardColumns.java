package bratenia.ccma.client.ui.table.column;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;

/**
 * Columns every validating table has: the status column, whose cells hold a row's validation
 * errors.
 */
public enum StandardColumns implements ColumnMeta<Object, Object> {
    STATUS;

    @Override
    public String getId() {
        return "status";
    }

    @Override
    public String getName(boolean abbreviated) {
        return CommonMessages.cmpTableStatusColumnHeaderText$;
    }

    @Override
    public double getPrefWidth() {
        return UiScale.scale(2);
    }

    @Override
    public boolean isCopyable() {
        return false;
    }
}
