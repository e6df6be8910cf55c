package bratenia.ccma.effectcommand;

import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.scaleline.ScaleLineTool;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Install the shim correction editor on {@link ProcessorController}.
 */
public final class InstallScModuleCommand extends AbstractTask {

    /** GUI session */
    private final ProcessorController session;

    /** effect index */
    private final int index;


    /**
     *  Create an edit task.
     *
     *  @param  session     GUI session
     *  @param  index       index of the correction
     *
     *  @throws NullPointerException if {@code session} is null
     */
    public InstallScModuleCommand(final ProcessorController session, final int index) {
        super(false, false);
        checkNotNull(session);
        this.session = session;
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(false);

        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final ProcessorWindow window = session.getWindow();

        // check for shim edit without calibration id
        final CalibrationEditor calib = settings.getSpectralAxis().getCalibrationEditor();
        // Only a new shim correction (index < 0) needs a defined chemical shift indicator; edits
        // to an existing one skip this check.
        if ((index < 0) && calib.getChemicalShiftIndicator().isUndefined()) {
            MessageDialog.showOk(
                window,
                ProcessorMessages.installSCModuletNoCSIDialogMsg$,
                ProcessorMessages.installSCModuletNoCSIDialogSummary$,
                MessageDialog.WARNING_ICON,
                true);
            setCancelled(true);
        }

        // continue
        if (!isCancelled()) {
            // LOCK FOR EFFECT CHANGES
            final String lock = getClass().getName();

            // read/write lock on settings for module install
            DelayedWindow scModule = DelayedWindow.EMPTY;
            // The lock and the dialog are used only when editing an existing correction; a new one
            // installs without them.
            if (index >= 0) {
                settings.lock(lock);
                scModule = DelayedWindow.create(ProcessorMessages.installEditModuletDelayDialogText$, window);
            }
            try {
                FxThreads.runAndWait(new ScaleLineTool(session, index)::install);
            } finally {
                scModule.close();
                // Unlock is called even when no lock was taken for index < 0.
                settings.unlock(lock);
            }
        }
    }
}
