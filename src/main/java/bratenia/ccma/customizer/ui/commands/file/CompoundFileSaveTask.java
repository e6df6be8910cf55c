/*
 * Saves the window's compound as .xcpd, with the base choosing the file and SaveDocumentTask doing
 * the writing.
 */
package bratenia.ccma.customizer.ui.commands.file;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.selection.tasks.fileimport.SaveDocumentTask;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.document.state.DocumentWriteTask;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;

import java.nio.file.Path;

/** Saves the compound as an .xcpd file (see the base). Saving needs an activated product. */
public final class CompoundFileSaveTask extends DocumentSaveCommand<Compound>
{
    private final MainWindow window;

    public CompoundFileSaveTask(final MainWindow window, final boolean saveAs)
    {
        super(window, saveAs, FileType.XCPD, FileChooserHelper.xcpdFilter);
        this.window = window;
    }

    @Override
    protected boolean isAllowed()
    {
        // Saving is allowed only once the application is activated.
        return AppContext.getInstance().isActivated();
    }

    @Override
    protected DocumentWriteTask<?, Compound> createWriter(final Path target)
    {
        // The target goes to the writer as is; null means the document's own file.
        return new SaveDocumentTask(window, target);
    }

    @Override
    protected String getSuggestedName(final Compound compound)
    {
        // The compound's name is offered as the file name.
        return compound.getName();
    }
}
