package bratenia.ccma.graph.view.grid;

import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.task.ToggleTask;

/**
 * Shows the gridlines of a graph when they are hidden, and hides them when shown.
 */
public final class ToggleGridlinesAction extends ToggleTask {
    public ToggleGridlinesAction(final GraphView context) {
        super(() -> context.getGraphModelProvider().isShowGridlines(),
            on -> context.getGraphModelProvider().setShowGridlines(on));
    }
}
