package bratenia.ccma.widgets;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * A scroll pane without border or padding, whose content fills its width.
 */
public class EdgeToEdgeScrollPane extends ScrollPane {

    public EdgeToEdgeScrollPane() {
        this(null);
    }

    public EdgeToEdgeScrollPane(Node content) {
        super(content);
        setEdgeToEdge(true);
        setFitToWidth(true);
    }

    /** With edge-to-edge on, the pane has no border or padding (the "edge-to-edge" style class). */
    public final void setEdgeToEdge(boolean edgeToEdge) {
        if (edgeToEdge && !getStyleClass().contains("edge-to-edge")) getStyleClass().add("edge-to-edge");
        else if (!edgeToEdge) getStyleClass().remove("edge-to-edge");
    }
}
