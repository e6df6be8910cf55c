package bratenia.ccma.document.state;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

import javafx.stage.Window;

/**
 * Closes a module's document. With {@code checkForSave}, a modified document is first offered for
 * saving; cancelling that question, or a save that fails, keeps the document open.
 */
public abstract class DocumentCloseCommand extends AbstractTask
{
    private final ApplicationContext module;
    private final boolean checkForSave;

    protected DocumentCloseCommand(final ApplicationContext module, final boolean checkForSave)
    {
        super(false, false);
        this.module = Preconditions.checkNotNull(module);
        this.checkForSave = checkForSave;
    }

    /** The command that saves the document to its own file. */
    protected abstract DocumentSaveCommand<?> createSave();

    /** Takes the document out of the state; called on the FX thread. */
    protected abstract void clear();

    @Override
    public void run()
    {
        super.run();
        final DocumentSaveCommand<?> save = createSave();
        final DocumentWriteTask<?, ?> own = save.createWriter(null);
        final DocumentState state = own.getState();
        if (own.getContent() == null)
        {
            return;
        }
        if (checkForSave && state.isDirty() && !offerSave(module.getDialogStage(), () -> {
            save.run();
            return save.isSaved();
        }))
        {
            setCancelled(true);
            return;
        }
        FxThreads.runAndWait(() -> {
            clear();
            state.setFile(null);
            state.setDirty(false);
        });
        if (module instanceof AutosaveModule)
        {
            ((AutosaveModule) module).discardAutosave(); // saved or given up: no copy to restore
        }
    }

    /**
     * Asks whether to save a modified document before it is closed or replaced; Yes runs the save.
     *
     * @return false when the user cancels, or the save fails
     */
    public static boolean offerSave(final Window owner, final BooleanSupplier save)
    {
        final String answer = MessageDialog.askYesNoCancel(owner, // shows it on the FX thread and waits
            CommonMessages.openDocumentCheckForSaveText$, CommonMessages.openDocumentCheckForSaveTitle$,
            MessageDialog.QUESTION_ICON, true);
        if (MessageDialog.YES_BUTTON_NAME.equals(answer))
        {
            return save.getAsBoolean();
        }
        return MessageDialog.NO_BUTTON_NAME.equals(answer);
    }
}
