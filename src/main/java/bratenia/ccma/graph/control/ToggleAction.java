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
    private ChangeSource boundSource;
    private StateListener boundListener;

    protected ToggleAction(ApplicationContext context, Object... keys) {
        this.model = context.getChangeSource();
        this.listener = what -> onModelChanged(model, what);
        model.addListener(listener, keys);
    }

    /** Brings the action up to date with the model; {@code hint} is what changed. */
    protected void onModelChanged(ChangeSource model, Object hint) {
        propertyChanged(model, hint);
    }

    /** The same as {@link #onModelChanged}; an action overrides one of the two. */
    protected void propertyChanged(ChangeSource model, Object propertyKey) {
        update(model, propertyKey);
    }

    /** The same as {@link #propertyChanged}; an action overrides one of them. */
    protected void update(ChangeSource model, Object propertyKey) {
        onChange(model, propertyKey);
    }

    /** The same as {@link #update}; an action overrides one of them. */
    protected void onChange(ChangeSource source, Object change) {
    }

    /** Also follows the given keys of another source, such as a module's store; replaces an earlier binding. */
    protected final void bindTo(ChangeSource source, Object... keys) {
        unbind();
        boundSource = source;
        boundListener = what -> onModelChanged(source, what);
        source.addListener(boundListener, keys);
    }

    private void unbind() {
        if (boundSource != null) {
            boundSource.removeListener(boundListener);
            boundSource = null;
        }
    }

    @Override
    public void dispose() {
        model.removeListener(listener);
        unbind();
        super.dispose();
    }
}
