package bratenia.ccma.effectcommand;

import bratenia.ccma.g.f.broadening.BroadeningTab;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.window.DelayedWindow;

/**
 *  Installs the line broadening editor on {@link ProcessorController}, for a new effect or for the one at an index of the effect history.
 */
public final class EditLineBroadeningCommand extends InstallToolTask {

    /** index of the effect to edit, or negative for a new one */
    private final int index;

    public EditLineBroadeningCommand(final ProcessorController session, final int index) {
        super(session);
        this.index = index;
    }

    @Override
    protected DelayedWindow createDelay() {
        return index >= 0
            ? DelayedWindow.create(ProcessorMessages.installEditModuletDelayDialogText$, session.getWindow())
            : DelayedWindow.EMPTY;
    }

    @Override
    protected Runnable createInstall() {
        return new BroadeningTab(session, index)::install;
    }
}
