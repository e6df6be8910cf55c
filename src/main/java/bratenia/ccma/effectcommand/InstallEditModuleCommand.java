package bratenia.ccma.effectcommand;

import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.phase.PivotPhasingModel;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Install the phase editor on {@link ProcessorController}.
 */
public final class InstallEditModuleCommand extends AbstractTask {

    /** GUI session */
    private final ProcessorController session;

    /** effect index */
    private final int index;


    /**
     *  Create an edit task.
     *
     *  @param  session     GUI session
     *  @param  index       effect index
     *
     *  @throws NullPointerException if {@code session} is null
     */
    public InstallEditModuleCommand(final ProcessorController session, final int index) {
        super(false, false);
        checkNotNull(session);

        // set fields
        this.session = session;
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        // The model install itself is handed to the FX thread with runAndWait, so this caller must
        // not already be on it.
        FxThreads.assertFxThread(false);
        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final ProcessorWindow window = session.getWindow();

        // LOCK FOR EFFECT CHANGES
        String lock = getClass().getName();
        // The lock is taken before the try, so a failure while creating the dialog would leave it
        // held.
        settings.lock(lock);

        // show a delay dialog while the module installs
        final DelayedWindow scModule;
        // A non-negative index edits an existing phasing effect; a negative index installs the
        // model for a new one.
        if ( index >= 0 ) {
            scModule = DelayedWindow.create(ProcessorMessages.installEditModuletDelayDialogText$, window);
        } else {
            scModule = DelayedWindow.create(ProcessorMessages.installPhasingModuletDelayDialogText$, window);
        }
        try {
            // This blocks until installation finishes on the FX thread, so the lock stays held for
            // the whole install.
            FxThreads.runAndWait(new PivotPhasingModel(session, index)::install);
        } finally {
            scModule.close();
            settings.unlock(lock);
        }
    }
}
