package bratenia.ccma.application.context;

import bratenia.ccma.application.activation.AppContext;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

/** Loads the licence state at startup, before any window opens. */
public final class AppContextLoader {
    private AppContextLoader() {}

    public static void load() {
        AppContext.init();
        Log.log(StringUtils2.banner(" Licence "));
        Log.log(AppContext.getInstance().describe());
    }
}
