package bratenia.ccma.effectcommand;

import bratenia.ccma.baseline2.BaselineTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Installs the baseline correction editor on {@link ProcessorController}, for a new correction or for the one at an index of the effect history. Runs off the FX thread and holds the effect lock while the editor installs.
 */
public final class EditBaselineCorrectionCommand extends AbstractTask {

    /** GUI session */
    private final ProcessorController session;

    /** index of the effect to edit, or negative for a new one */
    private final int index;

    public EditBaselineCorrectionCommand(final ProcessorController session, final int index) {
        super(false, false);
        this.session = checkNotNull(session);
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(false);
        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final ProcessorWindow window = session.getWindow();
        final String lock = getClass().getName();
        settings.lock(lock);
        final DelayedWindow delay = index >= 0
            ? DelayedWindow.create(ProcessorMessages.installEditModuletDelayDialogText$, window)
            : DelayedWindow.create(ProcessorMessages.installBCModuletDelayDialogText$, window);
        try {
            FxThreads.runAndWait(new BaselineTool(session, index)::install);
        } finally {
            delay.close();
            settings.unlock(lock);
        }
    }
}
