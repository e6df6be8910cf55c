package bratenia.ccma.graph.view.grid;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Shows the gridlines of a graph when they are hidden, and hides them when shown.
 */
public final class ToggleGridlinesAction extends AbstractTask {
    private final GraphView context;

    public ToggleGridlinesAction(final GraphView context) {
        super(true, false);
        Preconditions.checkArgument(context != null);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        final GraphState state = context.getGraphModelProvider();
        state.setShowGridlines(!state.isShowGridlines());
    }
}
