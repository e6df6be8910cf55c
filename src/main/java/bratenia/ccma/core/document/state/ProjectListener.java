package bratenia.ccma.core.document.state;

import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;

/**
 * Hears a module's project change: another document file, or the project as a whole.
 */
public interface ProjectListener extends ChangeEvent {
    @Override
    void documentChanged(DocumentFile file);

    void projectChanged();
}
