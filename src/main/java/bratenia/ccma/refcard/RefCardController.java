package bratenia.ccma.refcard;

import bratenia.ccma.sidebar.SidebarActions;

/**
 * The reference card editor's sidebar, view and help actions, and what brings its window forward
 * when the editor is started again.
 */
public final class RefCardController extends SidebarActions {
    private final RefCardEditor editor;

    /** Brings the editor's window to the front. */
    public final Activator activator = new Activator();

    public RefCardController(RefCardEditor editor) {
        super(editor);
        this.editor = editor;
    }

    public final class Activator {
        private Activator() {
        }

        public void activate() {
            editor.getWindow().show();
            editor.getWindow().toFront();
        }
    }
}
