package bratenia.ccma.core.session.document;

import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;

/**
 * A listener of a module's document with empty bodies, so that a subclass overrides only what it
 * needs: {@link #onFileChanged} and {@link #onChanged} hear of every change of the document's file.
 */
public abstract class ChangeAdapter extends ChangeListener2
{
    @Override
    public void documentChanged(final DocumentState.DocumentFile file)
    {
        onFileChanged(file);
        onChanged();
    }

    /** The document's file changed, to the given one (null: none). */
    public void onFileChanged(final DocumentState.DocumentFile file) {}

    /** Something about the document changed. */
    public void onChanged() {}
}
