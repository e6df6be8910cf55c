/*
 * Keeps a pane's widgets in an observable set and mirrors it into two node lists. Each added
 * widget goes, with its extra nodes, into the content list, or into the backdrop list while
 * blocked. It moves between the two whenever its blocked property changes. A removed widget leaves
 * both lists and loses the listener it was given.
 */
package bratenia.ccma.widget;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;

/**
 * The widgets of a {@link WidgetPane}: each added widget, with its extra nodes, goes into the
 * content layer, or into the backdrop layer while it is blocked.
 */
final class WidgetSet {

    /**
     * Insertion order keeps the order in which widgets were added, and the set ignores a widget
     * added twice, so none is placed twice.
     */
    private final ObservableSet<Widget> widgets = FXCollections.observableSet(new LinkedHashSet<>());
    private final ObservableList<Node> contentNodes;
    private final ObservableList<Node> backdropNodes;
    /**
     * Holds the listener each widget got, so remove detaches that same instance.
     */
    private final Map<Widget, ChangeListener<Boolean>> blockedListeners = new HashMap<>();

    WidgetSet(ObservableList<Node> contentNodes, ObservableList<Node> backdropNodes) {
        this.contentNodes = contentNodes;
        this.backdropNodes = backdropNodes;
        widgets.addListener((SetChangeListener<Widget>) c -> {
            if (c.wasRemoved()) remove(c.getElementRemoved());
            if (c.wasAdded()) add(c.getElementAdded());
        });
    }

    ObservableSet<Widget> getWidgets() {
        return widgets;
    }

    private void add(Widget w) {
        place(w, w.isBlocked());
        ChangeListener<Boolean> l = (v, o, blocked) -> {
            // Removing from both lists first means a widget and its extra nodes are never in both
            // layers at once.
            unplace(w);
            place(w, blocked);
        };
        blockedListeners.put(w, l);
        w.blockedProperty().addListener(l);
    }

    private void remove(Widget w) {
        ChangeListener<Boolean> l = blockedListeners.remove(w);
        if (l != null) w.blockedProperty().removeListener(l);
        unplace(w);
    }

    @SuppressWarnings("unchecked")
    private void place(Widget w, boolean blocked) {
        ObservableList<Node> layer = blocked ? backdropNodes : contentNodes;
        layer.add(w);
        layer.addAll((List<Node>) w.getExtraNodes());
    }

    @SuppressWarnings("unchecked")
    private void unplace(Widget w) {
        for (ObservableList<Node> layer : List.of(contentNodes, backdropNodes)) {
            layer.remove(w);
            layer.removeAll((List<Node>) w.getExtraNodes());
        }
    }
}
