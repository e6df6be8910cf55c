package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.graph.view.GraphView;

import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

/**
 * A graph layer that shows one styled path, which {@link #buildPath()} rebuilds on each refresh.
 */
public abstract class RenderModeNode extends StyledShapeOverlay {
    protected RenderModeNode(final GraphView host, final boolean batched) {
        super(host, batched);
        // The path is in pixels: drawn again when the data, the zoom or the plot area changes.
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);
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

    /** Rebuilds the path this layer shows and returns it (the same path each time). */
    abstract Path buildPath();

    @Override
    protected void onRefresh() {
        final Path built = buildPath();
        if (!getChildren().contains(built)) {
            bindShape(built);
            getChildren().add(built);
        }
        // The path runs a little past the plot's edges; only the plot area shows it.
        final Rectangle2D plot = getChartData().getPlotArea();
        setClip(new Rectangle(plot.getMinX(), plot.getMinY(), plot.getWidth(), plot.getHeight()));
    }
}
