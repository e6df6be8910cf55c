package bratenia.ccma.application.settings.defaults;

import bratenia.ccma.application.prefs.PreferenceConstants;

/** The preference pages' fallback values, as {@link PreferenceConstants.Defaults} gives them. */
public final class DefaultSettings extends PreferenceConstants.Defaults {
    private DefaultSettings() {}
}
