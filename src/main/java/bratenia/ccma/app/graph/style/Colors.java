package bratenia.ccma.app.graph.style;

import javafx.scene.paint.Color;

/**
 * Colors shared by the graph styles.
 */
public final class Colors {
    /** Base color of dark overlays and shading. */
    public static final Color BLACK_COLOR = Color.BLACK;

    private Colors() {
    }
}
