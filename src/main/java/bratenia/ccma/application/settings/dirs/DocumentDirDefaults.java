package bratenia.ccma.application.settings.dirs;

import bratenia.ccma.application.prefs.PreferenceConstants;

/** The document folder defaults, as {@link PreferenceConstants.Defaults} gives them. */
public final class DocumentDirDefaults extends PreferenceConstants.Defaults {
    private DocumentDirDefaults() {}
}
