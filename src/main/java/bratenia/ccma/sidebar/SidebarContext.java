/*
 * Base for interactors that own a sidebar: subclasses supply a SidebarState and a SidebarActions.
 * The inherited view-settings, renderer and tracker lookups all return that one actions object,
 * and the model is the state.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.ui.interactor.base.Interactor;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.graph.control.ChangeSource;

public abstract class SidebarContext extends Interactor {

    public SidebarContext(final ModuleId moduleId) {
        super(moduleId);
    }

    /** Runs an edit after the queued tasks and keeps it for undo in the sidebar actions. */
    public void post(final bratenia.utils.undo.UndoableEdit edit) {
        // Running and recording happen together in the one task passed to execute, so the undo
        // stack sees the edit only after it has run.
        execute(() -> getSidebarActions().perform(edit));
    }

    public abstract SidebarState getSidebarState();
    public abstract SidebarActions getSidebarActions();

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.base.Interactor#getViewSettings() */
    @Override
    public ViewSettings getViewSettings() {
        return getSidebarActions();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.base.Interactor#getViewRenderer() */
    @Override
    public ViewRenderer getViewRenderer() {
        return getSidebarActions();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.base.Interactor#getViewTracker() */
    @Override
    public ViewTracker getViewTracker() {
        return getSidebarActions();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.base.Interactor#getModel() */
    @Override
    public ChangeSource getModel() {
        return getSidebarState();
    }
}
