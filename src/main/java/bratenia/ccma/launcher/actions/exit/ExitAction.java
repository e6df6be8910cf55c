package bratenia.ccma.launcher.actions.exit;

import bratenia.ccma.application.Startup;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

/**
 * Ends the program from the launcher's Exit: each open document is first offered for saving, and
 * cancelling one of those questions keeps the program running.
 */
public final class ExitAction extends AbstractTask {
    private final ApplicationContext module;

    public ExitAction(ApplicationContext module) {
        super(false, false);
        this.module = module;
    }

    @Override
    public void run() {
        super.run();
        Log.log("Exit requested from " + module);
        for (Module open : ActivationDialogs.getInstance().getModules()) {
            AbstractTask closing = open instanceof ApplicationContext ? ((ApplicationContext) open).createCloseCommand() : null;
            if (closing != null) {
                closing.run();
                if (closing.isCancelled()) {
                    setCancelled(true);
                    return;
                }
            }
        }
        new NamedThread("shutdown", () -> Startup.shutdown(true)).start();
    }
}
