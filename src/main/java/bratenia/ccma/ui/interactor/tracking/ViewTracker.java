package bratenia.ccma.ui.interactor.tracking;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.diagnostics.ViewRenderer;

/**
 * A set of a module's actions with two commit sources (e.g. its undo and redo actions): when an
 * action event comes from one of them, the focused field is reverted to its last valid value
 * instead of committed (see {@link ControllerBase}).
 */
public abstract class ViewTracker extends ViewRenderer {

    public final Object primaryCommitSource;
    public final Object secondaryCommitSource;

    protected ViewTracker(ApplicationContext host, Object primaryCommitSource, Object secondaryCommitSource) {
        super(host);
        this.primaryCommitSource = primaryCommitSource;
        this.secondaryCommitSource = secondaryCommitSource;
    }
}
