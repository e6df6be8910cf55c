package bratenia.ccma.core.model.observer;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.control.ChangeSource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Watches chosen properties of a {@link ChangeSource}: each change of an observed property, and the
 * first {@link #observe} of it, is handed to {@link #acceptState}. With no source nothing is
 * watched.
 */
public abstract class PropertyObserver {
    private final ChangeSource source;
    private final Set<Object> keys = new LinkedHashSet<>();
    private StateListener listener;

    protected PropertyObserver(final ChangeSource source) {
        this.source = source;
    }

    public final ChangeSource getSource() {
        return source;
    }

    /** Starts watching the given properties and brings this observer up to date with them. */
    protected final synchronized void observe(final Object... propertyKeys) {
        for (Object key : propertyKeys) {
            if (keys.add(key) && source != null) {
                if (listener != null) {
                    source.removeListener(listener);
                }
                listener = this::acceptState;
                source.addListener(listener, keys.toArray());
            }
            acceptState(key);
        }
    }

    /** Called with each observed property that changed; returns whether it was handled. */
    protected boolean acceptState(final Object propertyKey) {
        return propertyChanged(propertyKey);
    }

    protected boolean propertyChanged(final Object propertyKey) {
        return keys.contains(propertyKey);
    }

    /** Stops watching. */
    public synchronized void dispose() {
        if (listener != null && source != null) {
            source.removeListener(listener);
        }
        listener = null;
        keys.clear();
    }

    public synchronized void reset() {
        dispose();
    }
}
