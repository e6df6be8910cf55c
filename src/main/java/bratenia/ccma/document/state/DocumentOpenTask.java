package bratenia.ccma.document.state;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.model.Simulation;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.undo.UndoableEdit;

import javafx.stage.FileChooser;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a file of the module's file type in the module, or starts a new document. Without a file
 * the user picks one. It is never recorded for undo.
 */
public abstract class DocumentOpenTask extends DocumentPaneBase implements UndoableEdit
{
    private final FileChooser.ExtensionFilter filter;
    private volatile boolean cancelled = false;

    protected DocumentOpenTask(final ApplicationContext module, final Object request,
        final FileChooser.ExtensionFilter filter)
    {
        super(module, request);
        this.filter = filter;
    }

    /** Asks the user for the file to open; null when cancelled. */
    protected Path choosePath()
    {
        final AtomicReference<Path> chosen = new AtomicReference<>();
        FxThreads.runAndWait(() -> chosen.set(createFileChooser().chooseOpenFile(getController().getStage())));
        return chosen.get();
    }

    /** The chooser for the file to open: the module's file type. */
    protected FileChooserHelper createFileChooser()
    {
        final FileChooserHelper chooser = new FileChooserHelper(getController().getUserDirectories());
        chooser.getExtensionFilters().add(filter);
        chooser.setSelectedFilter(filter);
        return chooser;
    }

    /** Tells the user that the file could not be opened. */
    protected void showCannotOpen(final Path path)
    {
        MessageDialog.showOk(getController().getDialogStage(),
            CommonMessages.printf(CommonMessages.openDocumentCannotOpenText$, FileUtils.getFileNameOrSelf(path)),
            CommonMessages.openDocumentCannotOpenTitle$, MessageDialog.ERROR_ICON, true);
    }

    /** Tells the user that the file holds a spin system of more spins than can be simulated. */
    protected void showTooManySpins(final Path path)
    {
        MessageDialog.showOk(getController().getDialogStage(),
            CommonMessages.printf(CommonMessages.openDocumentTooManySpinsText$, FileUtils.getFileNameOrSelf(path), Simulation.MAX_SPINS),
            CommonMessages.openDocumentCannotOpenTitle$, MessageDialog.ERROR_ICON, true);
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(final boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    @Override
    public boolean isNoOp()
    {
        return false;
    }

    @Override
    public boolean isUndoable()
    {
        return false;
    }

    @Override
    public boolean mergeWith(final UndoableEdit later)
    {
        return false;
    }

    @Override
    public String getUndoName()
    {
        return null;
    }

    @Override
    public String getRedoName()
    {
        return null;
    }
}
