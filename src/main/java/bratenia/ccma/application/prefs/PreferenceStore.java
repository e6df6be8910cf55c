package bratenia.ccma.application.prefs;

import bratenia.ccma.application.preferences.Preferences;

import java.util.SortedMap;

/** Read-only view of the preference store, for diagnostics. */
public final class PreferenceStore {
    private PreferenceStore() {}

    /** Every known preference with its effective value. */
    public static SortedMap<String, String> getSnapshot() {
        return Preferences.getSnapshot();
    }
}
