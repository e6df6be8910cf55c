package bratenia.ccma.core.engine.events;

/**
 * A {@link DocumentListener} for listeners interested only in what kind of change happened: every
 * event is handed to {@link #documentChanged(DocumentEvent.Kind)}, which ignores it unless
 * overridden.
 */
public abstract class DocumentAdapter implements DocumentListener {

    @Override
    public void documentChanged(DocumentEvent event) {
        documentChanged(event.getKind());
    }

    /** Called with the kind of every document change. */
    public void documentChanged(DocumentEvent.Kind kind) {
        // ignored unless overridden
    }
}
