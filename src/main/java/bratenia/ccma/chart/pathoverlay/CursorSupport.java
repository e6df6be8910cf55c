package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.graph.view.GraphView;

/**
 * The layer of a graph that draws the line of the graph's current spectrum: a
 * {@link SpectrumPathRenderer} under the name the graph views create it by.
 */
public final class CursorSupport extends SpectrumPathRenderer {
    public CursorSupport(final GraphView host) {
        super(host);
    }
}
