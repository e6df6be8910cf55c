/*
 * Clears the processor's spectrum, file and dirty flag on the FX thread, then discards the
 * autosave copy. With offerSave set and unsaved changes, a three-button question comes first. The
 * save answer runs SaveFileCommand inline and stops if that save is cancelled. The discard answer
 * goes on to close, and any other answer, such as cancel or closing the dialog, cancels this
 * command.
 */
package bratenia.ccma.processor.ui.actions.file;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Closes the processor's spectrum and leaves the window empty. With {@code offerSave} set, a
 * spectrum with unsaved changes is first offered for saving; cancelling keeps it open.
 */
public final class CloseFileCommand extends AbstractTask {

    private final ProcessorController processor;
    /**
     * False skips the question even with unsaved changes, so the edits are dropped without asking.
     */
    private final boolean offerSave;

    public CloseFileCommand(ProcessorController processor, boolean offerSave) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
        this.offerSave = offerSave;
    }

    @Override
    public void run() {
        super.run();
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        if (offerSave && settings.isDirty()) {
            final String save = CommonMessages.messageDialogYesButtonName$;
            final String discard = CommonMessages.messageDialogNoButtonName$;
            final String answer = MessageDialog.showDialog(processor.getWindow(), CommonMessages.closeDocumentOfferSaveText$,
                CommonMessages.closeDocumentOfferSaveTitle$, MessageDialog.QUESTION_ICON, true, save, discard,
                CommonMessages.messageDialogCancelButtonName$);
            // Answers are matched by button text, so the save and discard labels must differ from
            // each other and from cancel.
            if (save.equals(answer)) {
                final SaveFileCommand saving = new SaveFileCommand(processor, false);
                saving.run();
                if (saving.isCancelled()) {
                    setCancelled(true);
                    return;
                }
            } else if (!discard.equals(answer)) {
                setCancelled(true);
                return;
            }
        }
        // The settings are cleared before the autosave is discarded and before run returns to its
        // caller.
        FxThreads.runAndWait(() -> {
            settings.setSpectrum(null);
            settings.setFile(null);
            settings.setDirty(false);
        });
        processor.discardAutosave(); // saved or given up: no copy to restore
    }
}
