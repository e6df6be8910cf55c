/*
 * Runs a close command that offers to save unsaved changes, then, on the FX thread, hides the
 * processor window, reports the module closed and disposes the processor. If the close was
 * cancelled, this action is marked cancelled and the window stays.
 */
package bratenia.ccma.processor.ui.actions;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ui.actions.file.CloseFileCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Closes the Processor window: a spectrum with unsaved changes is first offered for saving, and
 * cancelling that keeps the window open.
 */
public final class ExitProcessorAction extends AbstractTask {

    private final ProcessorController processor;

    public ExitProcessorAction(ProcessorController processor) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
    }

    @Override
    public void run() {
        super.run();
        // The close runs inline in this task, so its question and any save finish before the
        // window goes.
        final CloseFileCommand close = new CloseFileCommand(processor, true);
        close.run();
        if (close.isCancelled()) {
            setCancelled(true);
            return;
        }
        FxThreads.runAndWait(() -> {
            processor.getWindow().hide();
            ActivationDialogs.getInstance().moduleClosed(processor);
            processor.dispose();
        });
    }
}
