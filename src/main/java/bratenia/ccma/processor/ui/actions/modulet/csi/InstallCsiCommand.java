/*
 * Supplies the base install task with a runnable that builds a CSI tab for the session and
 * installs it; only the runnable is created here, and the tab is made when it runs.
 */
package bratenia.ccma.processor.ui.actions.modulet.csi;

import bratenia.ccma.csi.panel.CsiTab;
import bratenia.ccma.effectcommand.InstallToolTask;
import bratenia.ccma.processor.ProcessorController;

/**
 * Installs the CSI calibration tool on the open spectrum.
 */
public final class InstallCsiCommand extends InstallToolTask {

    public InstallCsiCommand(ProcessorController session) {
        super(session);
    }

    @Override
    protected Runnable createInstall() {
        return () -> new CsiTab(session).install();
    }
}
