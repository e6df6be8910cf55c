package bratenia.ccma.ui.widgets;

import javafx.scene.control.ListCell;

/**
 * Something shown to the user by a short description (list and combo box cells show it). An
 * implementation gives its text through any one of the methods below; each default passes on to
 * the next, the last to {@link Object#toString()}.
 */
public interface Describable {

    default String getDescription() { return getDisplayName(); }

    default String getDisplayName() { return getName(); }

    default String getName() { return description(); }

    default String description() { return getStepName(); }

    default String getStepName() { return toString(); }

    default String getLabel() { return getDescription(); }

    /** The text shown for an item: the description of a {@link Describable}, else its string. */
    static String describe(Object item) {
        return item instanceof Describable ? ((Describable) item).getDescription() : String.valueOf(item);
    }

    /**
     * A list or combo box cell that shows its item by {@link Describable#describe(Object)}.
     */
    class ListItemCell<T> extends ListCell<T> {

        @Override
        protected void updateItem(T item, boolean empty) {
            updateCell(item, empty);
        }

        @SuppressWarnings("unchecked")
        protected void updateDescribable(Describable item, boolean empty) {
            updateCell((T) item, empty);
        }

        protected void updateCell(T item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : describe(item));
            if (empty || item == null) setGraphic(null);
        }
    }
}
