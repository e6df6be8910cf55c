package bratenia.ccma.graph.control;

import bratenia.ccma.core.model.state.StateListener;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model that tells its listeners what changed. A listener registers for some change keys (any
 * objects: properties, events, causes) or for all changes. The model is busy while the user is in
 * the middle of an input (such as a drag); the end of it is told as {@link UpdateCause#USER_INPUT}.
 * User input to the model can be switched off by several requesters at once.
 */
public abstract class ChangeSource {
    /** Why a model changed as a whole. */
    public enum UpdateCause { USER_INPUT, INPUT_ENABLEMENT }

    private static final class Registration {
        final StateListener listener;
        final Set<Object> keys;
        Registration(StateListener listener, Object[] keys) {
            this.listener = listener;
            this.keys = keys == null ? ImmutableSet.of() : ImmutableSet.copyOf(keys);
        }
        boolean wants(Object what) { return keys.isEmpty() || what == null || keys.contains(what); }
    }

    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> inputDisablers = new HashSet<>();
    private int busyCount = 0;

    /** Registers a listener for the given change keys, or for every change when none are given. */
    public void addListener(StateListener listener, Object... keys) {
        if (listener != null)
            listeners.add(new Registration(listener, keys));
    }

    public void addStateListener(StateListener listener, Object... keys) { addListener(listener, keys); }

    public void subscribe(StateListener listener, Object... keys) { addListener(listener, keys); }

    /** Registers a listener for changes of the given cause and keys. */
    public void addListenerForCause(StateListener listener, UpdateCause cause, Object... keys) {
        Object[] all = new Object[keys.length + 1];
        all[0] = cause;
        System.arraycopy(keys, 0, all, 1, keys.length);
        addListener(listener, all);
    }

    public void removeListener(StateListener listener) {
        listeners.removeIf(r -> r.listener == listener);
    }

    public void removeStateListener(StateListener listener) { removeListener(listener); }

    public void unsubscribe(StateListener listener) { removeListener(listener); }

    /** Tells the listeners registered for {@code what} (and those for every change) that it changed; null: each of its keys. */
    protected void fireChange(Object what) {
        for (Registration r : listeners)
            if (what == null && !r.keys.isEmpty())
                r.keys.forEach(r.listener::stateChanged);
            else if (r.wants(what))
                r.listener.stateChanged(what);
    }

    /** Tells every listener that anything may have changed. */
    public void refresh() { fireChange(null); }

    protected void publish(Object what) { fireChange(what); }

    protected void notifyChanged(Object what) { fireChange(what); }

    protected void fireStateChanged(Object what) { fireChange(what); }

    /** Drops every listener once the model is no longer used. */
    public void dispose() {
        listeners.clear();
    }

    /** True while a user input is in progress. */
    public synchronized boolean isBusy() { return busyCount > 0; }

    /** Marks the start (true) or end (false) of a user input; the end of the last one is told as USER_INPUT. */
    public void setBusy(boolean busy) {
        boolean finished;
        synchronized (this) {
            busyCount = Math.max(0, busyCount + (busy ? 1 : -1));
            finished = !busy && busyCount == 0;
        }
        if (finished)
            fireChange(UpdateCause.USER_INPUT);
    }

    /** Same as {@link #setBusy(boolean)}, for the named requester. */
    public void setBusy(boolean busy, String requester) { setBusy(busy); }

    public void beginUpdate() { setBusy(true); }

    public void endUpdate() { setBusy(false); }

    /** Marks the start of a change made on behalf of the named requester (a user input in effect). */
    public void beginChange(String requester) { setBusy(true); }

    public void endChange(String requester) { setBusy(false); }

    /** True while the model takes user input. */
    public boolean isActive() { return isInputEnabled(); }

    /** True unless some requester has switched user input off. */
    public synchronized boolean isInputEnabled() { return inputDisablers.isEmpty(); }

    /** Switches user input off on behalf of the requester. */
    public void disableInput(Object requester) {
        boolean changed;
        synchronized (this) {
            changed = inputDisablers.isEmpty() & inputDisablers.add(requester);
        }
        if (changed)
            fireChange(UpdateCause.INPUT_ENABLEMENT);
    }

    /** Withdraws the requester's switch-off; input is enabled again once no requester holds one. */
    public void enableInput(Object requester) {
        boolean changed;
        synchronized (this) {
            changed = inputDisablers.remove(requester) && inputDisablers.isEmpty();
        }
        if (changed)
            fireChange(UpdateCause.INPUT_ENABLEMENT);
    }
}
