package bratenia.ccma.core.graph.view.interaction;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.text.Text;

/**
 * A tip that follows the mouse over a graph's plot and tells what lies under it. A subclass gives
 * the text for the pixel under the mouse, or null for no tip.
 */
public abstract class InteractionOverlay extends LayoutRefreshingNode
{
    private static final double OFFSET = 12.0;

    private final Text tip = new Text();
    private final InvalidationListener mouseListener = o -> follow(this::requestRefresh);

    protected InteractionOverlay(final GraphView host)
    {
        super(host, false);
        getStyleClass().add("interaction-overlay");
        tip.getStyleClass().add("interaction-tip");
        setMouseTransparent(true);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);
        getChartData().mousePositionProperty().addListener(mouseListener);
    }

    @Override
    public void dispose()
    {
        getChartData().mousePositionProperty().removeListener(mouseListener);
        super.dispose();
    }

    /** The text of the tip for the pixel under the mouse, or null for no tip. */
    protected abstract String describe(Point2D pixel);

    @Override
    protected void onRefresh()
    {
        final SpectrumPlotCanvas canvas = getChartData();
        final Point2D mouse = canvas.getMousePosition();
        final Rectangle2D plot = canvas.getPlotArea();
        final String text = mouse == null || !plot.contains(mouse) ? null : describe(mouse);
        if (text == null)
        {
            getChildren().clear();
            return;
        }
        tip.setText(text);
        final double width = tip.getLayoutBounds().getWidth();
        final double x = mouse.getX() + OFFSET + width > plot.getMaxX() ? mouse.getX() - OFFSET - width : mouse.getX() + OFFSET;
        tip.setX(x);
        tip.setY(Math.max(plot.getMinY() + tip.getLayoutBounds().getHeight(), mouse.getY() - OFFSET));
        getChildren().setAll(tip);
    }
}
