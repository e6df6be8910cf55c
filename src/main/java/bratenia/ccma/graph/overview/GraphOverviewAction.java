package bratenia.ccma.graph.overview;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Shows the overview of a graph when it is hidden, and hides it when shown.
 */
public final class GraphOverviewAction extends AbstractTask {
    private final GraphView context;

    public GraphOverviewAction(final GraphView context) {
        super(true, false);
        Preconditions.checkArgument(context != null);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        final GraphState state = context.getGraphModelProvider();
        state.setShowOverview(!state.isShowOverview());
    }
}
