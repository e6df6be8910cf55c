package bratenia.ccma.effectcommand;

import bratenia.ccma.baseline2.BaselineTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;

/**
 *  Installs the baseline correction editor on {@link ProcessorController}, for a new correction or for the one at an index of the effect history.
 */
public final class EditBaselineCorrectionCommand extends InstallToolTask {

    public EditBaselineCorrectionCommand(final ProcessorController session, final int index) {
        super(session, index, ProcessorMessages.installBCModuletDelayDialogText$);
    }

    @Override
    protected Runnable createInstall() {
        return new BaselineTool(session, index)::install;
    }
}
