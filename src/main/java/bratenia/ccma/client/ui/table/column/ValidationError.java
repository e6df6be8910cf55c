package bratenia.ccma.client.ui.table.column;

import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A validation error of a table row or of the table's text field: its message, its rank among
 * the row's errors, and the column it concerns (null for the whole row). Errors sort by level
 * (most severe first), then rank, then text.
 */
public final class ValidationError implements Comparable<ValidationError> {

    private final StatusMessage message;
    private final int rank;
    private final ColumnMeta column;

    public ValidationError(StatusMessage message, int rank, ColumnMeta column) {
        Preconditions.checkNotNull(message);
        this.message = message;
        this.rank = rank;
        this.column = column;
    }

    public StatusMessage getMessage() {
        return message;
    }

    public int getRank() {
        return rank;
    }

    public ColumnMeta getColumn() {
        return column;
    }

    @Override
    public int compareTo(ValidationError o) {
        int c = o.message.getLevel().compareTo(message.getLevel());
        if (c == 0) c = Integer.compare(rank, o.rank);
        if (c == 0) c = message.getText().compareTo(o.message.getText());
        if (c == 0 && !Objects.equals(column, o.column)) {
            c = String.valueOf(column == null ? null : column.getId()).compareTo(String.valueOf(o.column == null ? null : o.column.getId()));
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValidationError && compareTo((ValidationError) o) == 0;
    }

    @Override
    public int hashCode() {
        return message.hashCode() * 31 + rank;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
