package bratenia.ccma.core.document.state;

import bratenia.ccma.document.state.DocumentState.DocumentFile;

/**
 * A {@link ProjectListener} that treats a change of document file as a change of the project.
 */
public abstract class ProjectAdapter implements ProjectListener {
    @Override
    public void documentChanged(final DocumentFile file) {
        projectChanged();
    }
}
