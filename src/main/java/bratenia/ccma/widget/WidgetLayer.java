package bratenia.ccma.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;

/**
 * A layer of a {@link WidgetPane}: it holds its nodes in the order of their widget index (lowest
 * at the back), above the layer under it, if any.
 */
final class WidgetLayer extends Group {

    private static final String INDEX_KEY = "widget-index";

    private final WidgetLayer under;
    private final ObservableList<Node> nodes = FXCollections.observableArrayList();

    WidgetLayer(WidgetLayer under) {
        this.under = under;
        setId(under == null ? "backdrop-group" : "content-group");
        nodes.addListener((ListChangeListener<Node>) c -> rebuild());
        rebuild();
    }

    /** The nodes of this layer, in any order; the layer shows them sorted by widget index. */
    ObservableList<Node> getNodes() {
        return nodes;
    }

    private void rebuild() {
        List<Node> sorted = new ArrayList<>(nodes);
        sorted.sort(Comparator.comparingInt(n -> getIndex(n)));
        if (under != null) sorted.add(0, under);
        // A node that goes leaves the others in the scene: put back in it, each would reapply its
        // CSS, and a widget laid out meanwhile may drop a node that is still reapplying it.
        getChildren().retainAll(sorted);
        if (!getChildren().equals(sorted)) getChildren().setAll(sorted);
    }

    private static int getIndex(Node n) {
        Object index = n.getProperties().get(INDEX_KEY);
        return index instanceof Integer ? (Integer) index : 0;
    }

    static void setWidgetIndex(Widget w, Integer index) {
        if (index == null) w.getProperties().remove(INDEX_KEY);
        else w.getProperties().put(INDEX_KEY, index);
        if (w.getParent() instanceof WidgetLayer) ((WidgetLayer) w.getParent()).rebuild();
    }

    static Integer getWidgetIndex(Widget w) {
        return getIndex(w);
    }
}
