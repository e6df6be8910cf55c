/*
 * Loads a reference card from a path into the editor's model. run parses the file only when it is
 * readable; on failure it cancels the task and shows an error dialog naming the file, leaving the
 * model untouched. On success it loads the card, records the path with a read-only flag, and
 * clears the dirty mark.
 */
package bratenia.ccma.refcard.actions.edits.load;

import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.io.MetaCompoundBinding;
import bratenia.ccma.refcard.Messages;
import bratenia.ccma.refcard.RefCardEditor;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a reference card file into the editor's record, replacing what it held.
 */
public final class LoadDocumentTask extends AbstractTask {
    private final RefCardEditor editor;
    private final Path path;

    public LoadDocumentTask(RefCardEditor editor, DocumentBase document) {
        this(editor, document.getPath());
    }

    public LoadDocumentTask(RefCardEditor editor, Path path) {
        super(true, false);
        this.editor = Preconditions.checkNotNull(editor);
        this.path = Preconditions.checkNotNull(path);
    }

    @Override
    public void run() {
        super.run();
        // An unreadable path skips parsing and takes the same error branch as a null parse result.
        final Compound card = Files.isReadable(path) ? new MetaCompoundBinding().parse(path) : null;
        if (card == null) {
            setCancelled(true);
            MessageDialog.showOk(editor.getStage(), Messages.printf(Messages.actionsReadErrorMsg$, path.getFileName()), editor.getStage().getTitle(), MessageDialog.ERROR_ICON, true);
            return;
        }
        editor.getModel().loadFrom(card, path);
        // The document counts as read-only whenever the file is not writable.
        editor.getModel().setFile(new DocumentFile(path, !Files.isWritable(path)));
        editor.getModel().setDirty(false);
    }
}
