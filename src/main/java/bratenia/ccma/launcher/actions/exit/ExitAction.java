package bratenia.ccma.launcher.actions.exit;

import bratenia.ccma.application.Startup;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

/** Ends the program from a module's Exit command; open documents stay in the autosave cache for the next start. */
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
        new NamedThread("shutdown", () -> Startup.shutdown(true)).start();
    }
}
