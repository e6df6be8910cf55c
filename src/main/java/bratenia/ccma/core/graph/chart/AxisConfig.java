package bratenia.ccma.core.graph.chart;

/**
 * A chart's axes: maps a plot-area pixel to the zoomed data coordinate on the x (horizontal) or y
 * axis.
 */
public interface AxisConfig {

    double toVisible(double value, boolean isX);
}
