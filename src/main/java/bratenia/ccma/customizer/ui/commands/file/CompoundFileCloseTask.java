package bratenia.ccma.customizer.ui.commands.file;

import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;


/**
 * Closes the Compound Builder's compound. With {@code checkForSave}, a modified compound is first
 * offered for saving; cancelling that question, or a save that fails, keeps the compound open.
 */
public final class CompoundFileCloseTask extends AbstractTask
{
    private final MainWindow window;
    private final boolean checkForSave;

    public CompoundFileCloseTask(final MainWindow window, final boolean checkForSave)
    {
        super(false, false);
        this.window = Preconditions.checkNotNull(window);
        this.checkForSave = checkForSave;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer state = window.getCustomizer();
        if (state.getCompound() == null)
        {
            return;
        }
        if (checkForSave && state.isDirty())
        {
            final String answer = MessageDialog.askYesNoCancel(window.getDialogStage(), // shows it on the FX thread and waits
                CommonMessages.openDocumentCheckForSaveText$, CommonMessages.openDocumentCheckForSaveTitle$,
                MessageDialog.QUESTION_ICON, true);
            if (MessageDialog.YES_BUTTON_NAME.equals(answer))
            {
                final CompoundFileSaveTask save = new CompoundFileSaveTask(window, false);
                save.run();
                if (!save.isSaved())
                {
                    setCancelled(true);
                    return;
                }
            }
            else if (!MessageDialog.NO_BUTTON_NAME.equals(answer))
            {
                setCancelled(true);
                return;
            }
        }
        FxThreads.runAndWait(() -> {
            state.setCompound(null);
            state.setFile(null);
            state.setDirty(false);
        });
    }
}
