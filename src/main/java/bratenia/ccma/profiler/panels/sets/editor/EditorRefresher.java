package bratenia.ccma.profiler.panels.sets.editor;

import bratenia.ccma.profiler.ProfilerApplication;

/**
 * Redraws the Profiler's compound table when the library's set of the user's own compounds, which
 * the table lets the user edit, becomes the shown set again.
 */
public final class EditorRefresher {
    private EditorRefresher() {
    }

    public static void refresh(ProfilerApplication profiler) {
        profiler.getCompoundsPane().refresh();
    }
}
