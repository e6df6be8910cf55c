package bratenia.ccma;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.log.Log;

/** Brings the open modules up to date after the licence changed: their menus and actions are evaluated again. */
public final class AxisConfig {
    private AxisConfig() {}

    /** @param session the module the licence was changed from, or null */
    public static void configure(ApplicationContext session) {
        Log.log("Licence changed" + (session == null ? "" : " from " + session) + "; updating the open modules.");
        for (Module module : ActivationDialogs.getInstance().getModules())
            if (module instanceof ApplicationContext && ((ApplicationContext) module).getChangeSource() != null)
                ((ApplicationContext) module).getChangeSource().refresh();
    }
}
