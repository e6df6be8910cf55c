package bratenia.ccma.markup;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Keeps count of the user changes in progress (a nudge, an autofit, a removal), keyed by what
 * started them. begin and end pair up; a scene attached here ends all open changes when its window
 * loses focus, so none is left open by a missed key release.
 */
public final class ChangeTracker {

    private static final Map<Object, Integer> open = new LinkedHashMap<>();

    private ChangeTracker() {
    }

    /** Opens a change for the key; changes of one key nest. */
    public static synchronized void begin(final Object key) {
        open.merge(key, 1, Integer::sum);
    }

    /** Closes the innermost change of the key; a key with no open change is ignored. */
    public static synchronized void end(final Object key) {
        open.computeIfPresent(key, (k, count) -> count > 1 ? count - 1 : null);
    }

    /** @return true while a change of the key is open */
    public static synchronized boolean isOpen(final Object key) {
        return open.containsKey(key);
    }

    /** @return true while any change is open */
    public static synchronized boolean isBusy() {
        return !open.isEmpty();
    }

    /** Ends every open change. */
    public static synchronized void endAll() {
        open.clear();
    }

    /** Ends all open changes whenever the scene's window loses focus. */
    public static void attach(final Scene scene) {
        final ChangeListener<Boolean> focus = (value, was, is) -> {
            if (!is) {
                endAll();
            }
        };
        scene.windowProperty().addListener((value, oldWindow, newWindow) -> {
            if (oldWindow != null) {
                oldWindow.focusedProperty().removeListener(focus);
            }
            if (newWindow != null) {
                newWindow.focusedProperty().addListener(focus);
            }
        });
        final Window window = scene.getWindow();
        if (window != null) {
            window.focusedProperty().addListener(focus);
        }
    }
}
