/*
 * Debug action that toggles logging of preference changes. It adds, or later removes, a single
 * listener that logs the description of each changed preference.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.log.Log;

class PrefLoggingDebugKey implements DebugKey {
    /**
     * Null while logging is off. The instance registered on enable must be kept, because the same
     * object is what removeListener is given on disable.
     */
    private PreferenceListener prefListener = null;

    public String getTitle() {
        return "Toggle Prefs Logging";
    }

    public String getDescription() {
        return "Toggles  preference logging mode on and off.  " +
                "When it is on, all changes to preferences will be logged to the debug stream. " +
                "Note that setting a preference may NOT actually cause the value returned by " +
                "the preferences architecture to change.  In such cases, no listener is fired " +
                "and so nothing is logged.";
    }

    public void execute() {
        // Calls alternate: the first creates and registers a logger, the next unregisters it and
        // clears the field.
        if (prefListener == null) {
            prefListener = new PrefChangeLogger();
            Log.log("Turned preference logging ON");
            Preferences.addListener(prefListener);
        } else {
            Preferences.removeListener(prefListener);
            prefListener = null;
            Log.log("Turned preference logging OFF");
        }
    }

    /**
     * Static nested class, so the listener holds no reference to the debug key.
     */
    private static class PrefChangeLogger implements PreferenceListener {
        public void preferenceChanged(String pref) {
            Log.log("***** Pref changed: " + Preferences.describePreference(pref));
        }
    }
}
