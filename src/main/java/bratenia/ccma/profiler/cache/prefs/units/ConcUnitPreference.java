package bratenia.ccma.profiler.cache.prefs.units;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.units.ConcUnit;

/**
 * The concentration unit the Profiler shows, kept in the preference {@value #KEY} by its name.
 */
public final class ConcUnitPreference {
    public static final String KEY = "profiler.concunit";

    private ConcUnitPreference() {
    }

    /** The stored unit; mmol/L when none or an unknown one is stored. */
    public static ConcUnit load() {
        final String name = Preferences.getString(KEY);
        for (ConcUnit unit : ConcUnit.values()) {
            if (unit.name().equals(name)) {
                return unit;
            }
        }
        return ConcUnit.MMOL_PER_LITRE;
    }

    public static void store(final ConcUnit unit) {
        Preferences.setString(KEY, unit.name());
    }
}
