package bratenia.ccma.application.document.model;

/**
 * A document a module shows: what a document pane opens, saves and closes.
 */
public interface Document {
    /** Whether the document is open in its module. */
    boolean isOpen();
}
