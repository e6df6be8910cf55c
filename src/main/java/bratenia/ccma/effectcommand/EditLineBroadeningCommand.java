package bratenia.ccma.effectcommand;

import bratenia.ccma.g.f.broadening.BroadeningTab;
import bratenia.ccma.processor.ProcessorController;

/**
 *  Installs the line broadening editor on {@link ProcessorController}, for a new effect or for the one at an index of the effect history.
 */
public final class EditLineBroadeningCommand extends InstallToolTask {

    public EditLineBroadeningCommand(final ProcessorController session, final int index) {
        super(session, index, null);
    }

    @Override
    protected Runnable createInstall() {
        return new BroadeningTab(session, index)::install;
    }
}
