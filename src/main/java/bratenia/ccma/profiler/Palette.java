package bratenia.ccma.profiler;

import javafx.scene.paint.Color;

/**
 * Fixed colours of the Profiler graph that no preference sets.
 */
public final class Palette {
    /** Fill of highlighted clusters and selected peak regions. */
    public static final Color HIGHLIGHT = Color.rgb(255, 200, 0, 0.45);
    /** Marker of clusters that no peak of the spectrum was matched to. */
    public static final Color UNASSIGNED = Color.rgb(150, 150, 150);

    private Palette() {
    }
}
