package bratenia.ccma.graph.overview;

import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.task.ToggleTask;

/**
 * Shows the overview of a graph when it is hidden, and hides it when shown.
 */
public final class GraphOverviewAction extends ToggleTask {
    public GraphOverviewAction(final GraphView context) {
        super(() -> context.getGraphModelProvider().isShowOverview(),
            on -> context.getGraphModelProvider().setShowOverview(on));
    }
}
