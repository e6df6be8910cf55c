package bratenia.ccma.widgets;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

/**
 * The list view the program's lists use (the two sides of a dual list, file, effect, cluster id
 * and compound set lists), styled alike.
 */
public class DualListView<T> extends ListView<T> {

    public DualListView() {
        super();
        init();
    }

    public DualListView(ObservableList<T> items) {
        super(items);
        init();
    }

    private void init() {
        getStyleClass().add("dual-list-view");
    }
}
