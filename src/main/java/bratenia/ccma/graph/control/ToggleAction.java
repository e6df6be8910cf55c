package bratenia.ccma.graph.control;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.core.model.state.StateListener;

/**
 * An action that shows a state of the module's model (an on/off switch such as a sidebar): it
 * follows the model's changes of the given keys through {@link #onModelChanged}.
 */
public abstract class ToggleAction extends MenuAction {
    private final ChangeSource model;
    private final StateListener listener;

    protected ToggleAction(ApplicationContext context, Object... keys) {
        this.model = context.getChangeSource();
        this.listener = what -> onModelChanged(model, what);
        model.addListener(listener, keys);
    }

    /** Brings the action up to date with the model; {@code hint} is what changed. */
    protected abstract void onModelChanged(ChangeSource model, Object hint);

    @Override
    public void dispose() {
        model.removeListener(listener);
        super.dispose();
    }
}
