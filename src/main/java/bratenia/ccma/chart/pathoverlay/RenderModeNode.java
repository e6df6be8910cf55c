package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.graph.view.GraphView;

import javafx.scene.shape.Path;

/**
 * A graph layer that draws one styled path, rebuilt on each refresh.
 */
public abstract class RenderModeNode extends StyledShapeOverlay {
    protected final Path path = new Path();

    protected RenderModeNode(final GraphView host, final boolean batched) {
        super(host, batched);
        bindShape(path);
        getChildren().add(path);
    }

    private Object key;

    /** The key of what this layer draws (an overlay, a line), or null. */
    public final Object getKey() {
        return key;
    }

    protected final void setOverlay(final Object key) {
        this.key = key;
    }

    /** Same as {@link #setOverlay}. */
    protected final void setKey(final Object key) {
        setOverlay(key);
    }

    protected final void setCachingEnabled(final boolean enabled) {
        setCache(enabled);
    }

    /** Rebuilds the path on the next layout pass. */
    protected final void updatePath() {
        requestRefresh();
    }

    abstract Path buildPath();

    @Override
    protected void onRefresh() {
        buildPath();
    }
}
