package bratenia.ccma.ui.interactor.settings;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.utils.events.FxThreads;

/**
 * The base of a module's sets of view actions (side bars, zoom, next/previous file): actions
 * bound to the module's state, disposed with it.
 */
public class ViewSettings extends ViewTracker {

    public ViewSettings(ApplicationContext host) {
        super(host, null, null);
    }

    /** Brings the actions up to date with the module's state; called whenever that state changes. */
    protected void update() {
        updateActions();
    }

    @Override
    protected void onStateChanged() {
        FxThreads.runOnFx(this::update); // the state may change on a task's thread; the actions are controls
    }
}
