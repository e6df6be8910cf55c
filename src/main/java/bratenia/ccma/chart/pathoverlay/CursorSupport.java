package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.overlay.OverlayState;

/**
 * The layer of a graph that draws the line of the graph's current spectrum: a
 * {@link SpectrumPathRenderer} under the name the graph views create it by. Where the graph's state
 * names its spectrum's legend line, the line takes that line's colour and hides with it.
 */
public final class CursorSupport extends SpectrumPathRenderer {
    private StateListener linesListener;

    public CursorSupport(final GraphView host) {
        super(host);
        if (host.getGraphModelProvider() instanceof OverlayState) {
            final OverlayState state = (OverlayState) host.getGraphModelProvider();
            linesListener = o -> setLineId(state.getLine(OverlayState.LineRole.SPECTRUM));
            linesListener.stateChanged(OverlayState.OverlayOption.LINES);
            state.addStateListener(linesListener, OverlayState.OverlayOption.LINES);
        }
    }

    @Override
    public void reset() {
        if (linesListener != null) {
            ((OverlayState) getChartEvents()).removeStateListener(linesListener);
            linesListener = null;
        }
        super.reset();
    }
}
