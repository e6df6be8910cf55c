package bratenia.ccma.effectcommand;

import bratenia.ccma.baseline2.BaselineTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.window.DelayedWindow;

/**
 *  Installs the baseline correction editor on {@link ProcessorController}, for a new correction or for the one at an index of the effect history.
 */
public final class EditBaselineCorrectionCommand extends InstallToolTask {

    /** index of the effect to edit, or negative for a new one */
    private final int index;

    public EditBaselineCorrectionCommand(final ProcessorController session, final int index) {
        super(session);
        this.index = index;
    }

    @Override
    protected DelayedWindow createDelay() {
        return index >= 0
            ? DelayedWindow.create(ProcessorMessages.installEditModuletDelayDialogText$, session.getWindow())
            : DelayedWindow.create(ProcessorMessages.installBCModuletDelayDialogText$, session.getWindow());
    }

    @Override
    protected Runnable createInstall() {
        return new BaselineTool(session, index)::install;
    }
}
