package bratenia.ccma.application.prefs;

import bratenia.ccma.application.preferences.defaults.PreferenceDefaults;

/** Values the preference pages fall back to. */
public final class PreferenceConstants {
    private PreferenceConstants() {}

    public static class Defaults {
        /** The standard document directory when the stored one is gone: the user's documents folder. */
        public static final String DEFAULT_STANDARD_DOCDIR = PreferenceDefaults.DEFAULT_STANDARD_DOCDIR;

        protected Defaults() {}
    }
}
