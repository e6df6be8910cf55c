package bratenia.ccma.document.state;

import bratenia.ccma.document.state.DocumentState.DocumentFile;

/**
 * Hears about a module's document: a file selected or loaded (a loaded file opens the document,
 * none closes it) and autosaves. Every callback does nothing unless overridden.
 */
public interface ChangeEvent {
    default void fileSelected(DocumentFile file) { documentChanged(file); }

    default void fileLoaded(DocumentFile file) {
        if (file == null)
            documentClosed();
        else
            documentOpened(file);
        documentChanged(file);
    }

    default void autosaveStarted() {}

    default void autosaveFinished() {}

    default void documentChanged(DocumentFile file) {}

    default void documentOpened(DocumentFile file) {}

    /** The document was closed: by default, what a reset of the document means to the listener. */
    default void documentClosed() { documentReset(); }

    default void documentReset() {}
}
