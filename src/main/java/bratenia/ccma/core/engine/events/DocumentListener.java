package bratenia.ccma.core.engine.events;

/**
 * Hears every change of the document an editor shows.
 */
public interface DocumentListener {

    void documentChanged(DocumentEvent event);
}
