package bratenia.ccma.core.graph.state;

import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;

/** Hears that a module's document changed: {@link #onFileChange} with the new file, then {@link #onChange}. */
public interface DocumentListener extends ChangeEvent {
    default void onChange() {}

    default void onFileChange(DocumentFile file) {}

    @Override
    default void documentChanged(DocumentFile file) {
        onFileChange(file);
        onChange();
    }
}
