/*
 * Gives the base install task a Runnable that builds a PhModel on the command's session and
 * installs it. The model is created only when the Runnable runs.
 */
package bratenia.ccma.processor.ui.actions.modulet.ph;

import bratenia.ccma.g.f.markers.PhModel;
import bratenia.ccma.effectcommand.InstallToolTask;
import bratenia.ccma.processor.ProcessorController;

/**
 * Installs the pH tool on the open spectrum.
 */
public final class InstallPhCommand extends InstallToolTask {

    public InstallPhCommand(ProcessorController session) {
        super(session);
    }

    @Override
    protected Runnable createInstall() {
        return () -> new PhModel(session).install();
    }
}
