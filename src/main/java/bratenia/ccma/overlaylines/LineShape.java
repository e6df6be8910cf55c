package bratenia.ccma.overlaylines;

import bratenia.ccma.overlay.OverlayModel;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The line model of a profile document: its spectrum model (see {@link OverlayModel}) plus the
 * listeners of the profile's compound lines, kept in order (those added at the head first).
 */
public final class LineShape extends OverlayModel {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<Object> changeListeners = new CopyOnWriteArrayList<>();

    public LineShape(final OverlayLines document) {
        super(document);
    }

    public void addListener(final boolean atHead, final Object listener) {
        add(listeners, atHead, listener);
    }

    public void removeListener(final Object listener) {
        listeners.remove(listener);
    }

    public void addChangeListener(final boolean atHead, final Object listener) {
        add(changeListeners, atHead, listener);
    }

    public void removeChangeListener(final Object listener) {
        changeListeners.remove(listener);
    }

    /** The line listeners of the given type, in notification order. */
    public <T> List<T> getListeners(final Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) result.add(type.cast(l));
        }
        for (Object l : changeListeners) {
            if (type.isInstance(l)) result.add(type.cast(l));
        }
        return result;
    }

    @Override
    public void reset() {
        listeners.clear();
        changeListeners.clear();
        super.reset();
    }

    private static void add(final List<Object> list, final boolean atHead, final Object listener) {
        Preconditions.checkNotNull(listener);
        if (!list.contains(listener)) {
            if (atHead) list.add(0, listener); else list.add(listener);
        }
    }
}
