package bratenia.ccma.processor;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.AppResources;

/**
 * A debug switch of a module, read from a preference (set through the preference overrides), in
 * force only while the application runs in debug mode.
 */
public final class DebugSettings {

    private final String key;

    public DebugSettings(final String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return AppResources.isDebugMode() && Preferences.getBoolean(key);
    }
}
