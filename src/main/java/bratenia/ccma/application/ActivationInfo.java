package bratenia.ccma.application;

import bratenia.ccma.application.activation.AppContext;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

/** Writes the licence state to the log at startup. */
final class ActivationInfo {
    private ActivationInfo() {}

    static void log() {
        Log.log(StringUtils2.banner(" Activation "));
        Log.log(AppContext.getInstance().describe());
        Log.log(StringUtils2.banner(null));
    }
}
