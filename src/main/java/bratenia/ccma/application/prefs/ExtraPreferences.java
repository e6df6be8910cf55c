package bratenia.ccma.application.prefs;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/** Settings that are not kept in the preference store but read as Java system properties at startup. */
public final class ExtraPreferences {
    private static final Set<String> KEYS = ImmutableSet.of(
            "platform.profile.location", "platform.ui.scale", "platform.javalibpath.to.jnalibpath");

    private ExtraPreferences() {}

    public static boolean hasKey(String key) {
        return KEYS.contains(key);
    }
}
