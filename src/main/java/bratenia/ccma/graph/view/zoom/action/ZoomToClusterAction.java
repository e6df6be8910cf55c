/*
 * Moves the selection on the cluster navigator of the graph view's spectrum one step forward or
 * back, on the JavaFX thread.
 */
package bratenia.ccma.graph.view.zoom.action;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.spectrum.cluster.ClusterSelectionPane;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Selects the next or previous cluster on the graph's cluster navigator and zooms to it.
 */
public final class ZoomToClusterAction extends AbstractTask {
    private final GraphView context;
    private final boolean forward;

    public ZoomToClusterAction(final GraphView context, final boolean forward) {
        super(true, false);
        // A null view fails here with an IllegalArgumentException, not later when the task runs.
        Preconditions.checkArgument(context != null);
        this.context = context;
        this.forward = forward;
    }

    @Override
    public void run() {
        super.run();
        // The selection belongs to the user interface, so the task must run on the JavaFX thread.
        FxThreads.assertFxThread(true);
        // forward true steps to the next cluster, false to the previous one.
        ClusterSelectionPane.moveSelectionFor(forward, context.getSpectrumView());
    }
}
