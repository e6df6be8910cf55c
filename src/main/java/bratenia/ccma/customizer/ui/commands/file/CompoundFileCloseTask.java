/*
 * Closes the window's compound, using a plain save rather than save-as when the base offers to
 * save first.
 */
package bratenia.ccma.customizer.ui.commands.file;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentSaveCommand;

/** Closes the Compound Builder's compound, offering to save it first (see the base). */
public final class CompoundFileCloseTask extends DocumentCloseCommand
{
    private final MainWindow window;

    public CompoundFileCloseTask(final MainWindow window, final boolean checkForSave)
    {
        super(window, checkForSave);
        this.window = window;
    }

    @Override
    protected DocumentSaveCommand<?> createSave()
    {
        return new CompoundFileSaveTask(window, false);
    }

    @Override
    protected void clear()
    {
        window.getCustomizer().setCompound(null);
        // Clearing the history stops undo from reaching edits of the closed compound.
        window.getActions().clearHistory();
    }
}
