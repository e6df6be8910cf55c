package bratenia.ccma.application.preferences.defaults;

import bratenia.ccma.application.ProfilePaths;

/**
 * Default values used where a stored preference is missing or unusable; they match the shipped
 * preference defaults.
 */
public final class PreferenceDefaults {
    /** Id of the default chemical shape indicator for imports. */
    public static final int DEFAULT_CSI = 0;

    /** The standard document directory: the user's documents folder. */
    public static final String DEFAULT_STANDARD_DOCDIR = ProfilePaths.documentsDirectory().toString();

    private PreferenceDefaults() {
    }
}
