/*
 * Gives the base install task a Runnable that builds a CcsiModule on the command's session and
 * installs it. Nothing is built until the Runnable runs, and each run builds a new module.
 */
package bratenia.ccma.processor.ui.actions.modulet.customcsi;

import bratenia.ccma.ui.ccsi.tab.CcsiModule;
import bratenia.ccma.effectcommand.InstallToolTask;
import bratenia.ccma.processor.ProcessorController;

/**
 * Installs the custom CSI tool on the open spectrum.
 */
public final class InstallCustomCsiCommand extends InstallToolTask {

    public InstallCustomCsiCommand(ProcessorController session) {
        super(session);
    }

    @Override
    protected Runnable createInstall() {
        return () -> new CcsiModule(session).install();
    }
}
