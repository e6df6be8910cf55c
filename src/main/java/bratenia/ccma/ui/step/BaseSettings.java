package bratenia.ccma.ui.step;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.utils.events.FxThreads;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The result a wizard fills in: keeps listeners for its named changes and describes itself for the
 * wizard's log.
 */
public abstract class BaseSettings {

    /** Listeners and the change kinds each is registered for; an empty set means every change. */
    private final Map<StateListener, Set<Object>> listeners = new LinkedHashMap<>();

    protected BaseSettings() {
    }

    /** Registers a listener for the given change kinds, or for all changes when none are given. */
    public final synchronized void addListener(StateListener listener, Object... kinds) {
        if (listener != null) {
            listeners.computeIfAbsent(listener, l -> new HashSet<>()).addAll(Arrays.asList(kinds));
        }
    }

    public final synchronized void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of the given kind, on the FX thread, that it changed. */
    protected void notifyChanged(Object kind) {
        final StateListener[] targets;
        synchronized (this) {
            targets = listeners.entrySet().stream()
                .filter(e -> kind == null || e.getValue().isEmpty() || e.getValue().contains(kind))
                .map(Map.Entry::getKey).toArray(StateListener[]::new);
        }
        FxThreads.runOnFx(() -> {
            for (StateListener l : targets) {
                l.stateChanged(kind);
            }
        });
    }

    protected final void firePropertyChanged(Object kind) {
        notifyChanged(kind);
    }

    protected final void fireChange(Object kind) {
        notifyChanged(kind);
    }

    /** Tells every listener that anything may have changed. */
    public void refresh() {
        notifyChanged(null);
    }

    public void reset() {
        refresh();
    }

    /** The settings as text for the log; subclasses describe their values. */
    public String describe() {
        return getSummary();
    }

    public String getSummary() {
        return getClass().getSimpleName();
    }

    public final String getDetails() {
        return describe();
    }

    /** Drops all listeners once the wizard is closed. */
    public synchronized void dispose() {
        listeners.clear();
    }
}
