/*
 * Keeps three string maps of preferences (shipped defaults, the user's non-default values and
 * overrides) and answers each lookup from the first map holding the key, in the order overrides,
 * user values, defaults. initialize reads all three; before it runs, any accessor lazily loads
 * just the defaults, so lookups see shipped values only. Setters turn values into text, store them
 * in the user map and notify registered listeners, whose key sets filter what they hear. save
 * fires ABOUT_TO_SAVE, then writes a copy of the user map. Listener calls run outside the class
 * lock that guards the maps.
 */
package bratenia.ccma.application.preferences;

import bratenia.ccma.application.ProfilePaths;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import javafx.scene.paint.Color;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's preferences: the defaults shipped in {@code /preferences/defaults.properties},
 * the user's values in the profile's prefs file and the overrides of {@code preferences.override}
 * (which win over both). Values are kept as strings; listeners hear about changes of effective values.
 */
public final class Preferences {
    /** Fired before the prefs file is written, so that windows can store their state first. */
    public static final String ABOUT_TO_SAVE = "prefs.about.to.save";
    private static final String DEFAULTS_RESOURCE = "/preferences/defaults.properties";
    /** Stands in a default for the user's documents directory. */
    private static final String DOCUMENTS_TOKEN = "${documents}";

    /**
     * Sorted maps, so snapshots list keys in order; values holds only the user's entries that
     * differ from the default, since initialize and set drop equal ones.
     */
    private static final SortedMap<String, String> defaults = new TreeMap<>();
    private static final SortedMap<String, String> values = new TreeMap<>();
    private static final SortedMap<String, String> overrides = new TreeMap<>();
    /**
     * Copy-on-write, so fire can iterate without the class lock while listeners are added or
     * removed, each pass seeing a fixed list.
     */
    private static final List<Registration> listeners = new CopyOnWriteArrayList<>();
    /**
     * ensureInitialized sets this after loading only the defaults; initialize ignores it and still
     * reads user values and overrides.
     */
    private static boolean initialized = false;

    private Preferences() {}

    /**
     * Pairs a listener with the keys it asked for; an empty key set, from addListener with no
     * keys, makes wants true for every key.
     */
    private static final class Registration {
        final PreferenceListener listener;
        final Set<String> keys;
        Registration(PreferenceListener listener, Set<String> keys) { this.listener = listener; this.keys = keys; }
        boolean wants(String key) { return keys.isEmpty() || keys.contains(key); }
    }

    /** Loads defaults, the user's prefs file and the overrides. Called once at startup. */
    public static void initialize() {
        synchronized (Preferences.class) {
            // Returns at once when the defaults are already loaded, so an earlier lazy load is not
            // repeated.
            loadDefaults();
            values.clear();
            // Cleared first, so a repeated initialize replaces the user's values rather than
            // merging them.
            values.putAll(PropertyFiles.load(ProfilePaths.prefsPath()));
            // Values equal to the default are not kept.
            values.entrySet().removeIf(e -> e.getValue().equals(defaults.get(e.getKey())));
            // Read last; the removal of default-equal entries above does not look at overrides, so
            // an override masks a user value in get without dropping it.
            loadOverrides();
            initialized = true;
        }
    }

    /**
     * Fills the defaults from the class-path resource, trimming each value and putting the
     * documents directory in place of the token, e.g. "${documents}/spectra" becomes that
     * directory followed by /spectra. A missing or unreadable resource ends in
     * IllegalStateException.
     */
    private static void loadDefaults() {
        if (!defaults.isEmpty())
            return;
        Properties props = new Properties();
        try (InputStream in = Preferences.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in == null)
                throw new IllegalStateException("missing resource " + DEFAULTS_RESOURCE);
            // Read through a UTF-8 reader, since Properties.load on a raw stream would decode as
            // ISO-8859-1.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DEFAULTS_RESOURCE, e);
        }
        String documents = ProfilePaths.documentsDirectory().toString();
        for (String key : props.stringPropertyNames())
            defaults.put(key, props.getProperty(key).trim().replace(DOCUMENTS_TOKEN, documents));
    }

    private static void loadOverrides() {
        // Cleared before reading, so keys deleted from the override file stop applying; without
        // the file the map stays empty.
        overrides.clear();
        Path path = ProfilePaths.overridePrefsPath();
        if (Files.isRegularFile(path))
            overrides.putAll(PropertyFiles.load(path));
    }

    /**
     * Double-checked so the usual path takes no lock; it loads defaults only, leaving user values
     * and overrides to initialize.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (Preferences.class) {
                if (!initialized) {
                    loadDefaults();
                    initialized = true;
                }
            }
        }
    }

    /** Writes the user's values to the prefs file, after telling listeners of {@link #ABOUT_TO_SAVE}. */
    public static boolean save() {
        // Fired before the copy is taken, so values that listeners set in response are part of
        // what is written.
        fire(ABOUT_TO_SAVE);
        SortedMap<String, String> copy;
        synchronized (Preferences.class) {
            // Copied under the lock and written outside it, so the file I/O does not hold up other
            // preference calls.
            copy = new TreeMap<>(values);
        }
        return PropertyFiles.save(ProfilePaths.prefsPath(), copy, true);
    }

    /** Re-reads the override file and tells listeners of every key whose effective value changed. */
    public static void applyOverrides() {
        ensureInitialized();
        // Effective values before and after the reload are compared, so only keys whose result
        // changed are announced.
        Map<String, String> before = getSnapshot();
        synchronized (Preferences.class) {
            loadOverrides();
        }
        fireChanges(before);
    }

    public static String getOverrideText() {
        Path path = ProfilePaths.overridePrefsPath();
        // Returns an empty string when no override file exists.
        return Files.isRegularFile(path) ? FileUtils.readChars(path, StandardCharsets.UTF_8, Long.MAX_VALUE) : "";
    }

    public static void setOverrideText(String text) {
        // Writes the file only; the in-memory overrides stay as they were until applyOverrides or
        // initialize reads it again.
        FileUtils.writeString(ProfilePaths.overridePrefsPath(), StandardCharsets.UTF_8, text == null ? "" : text);
    }

    /** A known preference is one that has a shipped default. */
    public static boolean hasKey(String key) {
        ensureInitialized();
        synchronized (Preferences.class) {
            // The null check comes first because a TreeMap with natural ordering throws on a null
            // key.
            return key != null && defaults.containsKey(key);
        }
    }

    public static boolean isValidKey(String key) {
        return hasKey(key);
    }

    /** True when the preference has a non-empty effective value. */
    public static boolean hasValue(String key) {
        String value = get(key);
        // A value of only spaces counts as no value.
        return value != null && !value.trim().isEmpty();
    }

    /** The effective value: override, else the user's value, else the default; null if unknown. */
    public static String get(String key) {
        ensureInitialized();
        synchronized (Preferences.class) {
            // containsKey rather than a null test, so an override that is an empty string still
            // wins over the user value and the default.
            if (overrides.containsKey(key))
                return overrides.get(key);
            if (values.containsKey(key))
                return values.get(key);
            return defaults.get(key);
        }
    }

    public static String getValue(String key) { return get(key); }

    public static String getString(String key) {
        String value = get(key);
        // Unknown keys throw here, so the typed getters below fail the same way instead of
        // returning null.
        if (value == null)
            throw new IllegalArgumentException("unknown preference: " + key);
        return value;
    }

    public static boolean getBoolean(String key) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; empty or other text
        // reads as false.
        return Boolean.parseBoolean(getString(key).trim());
    }

    public static boolean isEnabled(String key) { return getBoolean(key); }

    public static int getInt(String key) {
        // Goes through getDouble, so "2.6" gives 3, and an empty value, read as NaN, rounds to 0.
        return (int) Math.round(getDouble(key));
    }

    public static long getLong(String key) {
        String value = getString(key).trim();
        // An empty value gives 0; a decimal such as "2.5" throws NumberFormatException.
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public static double getDouble(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? Double.NaN : Double.parseDouble(value);
    }

    /** A comma-separated list of numbers, e.g. split pane divider positions. */
    public static double[] getDoubles(String key) {
        // Blank parts are skipped, so "0.3, ,0.7" yields {0.3, 0.7} and an empty value a
        // zero-length array.
        List<String> parts = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(getString(key));
        double[] result = new double[parts.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Double.parseDouble(parts.get(i));
        return result;
    }

    public static Color getColor(String key) {
        // Color.web takes names and hex forms; text it cannot parse throws
        // IllegalArgumentException.
        return Color.web(getString(key).trim());
    }

    /** Sets a preference (a key without a default is kept too). Listeners are told if the effective value changes. */
    public static void set(String key, Object value) {
        ensureInitialized();
        String text = toText(value);
        String before;
        synchronized (Preferences.class) {
            // A key unknown to both defaults and user values is logged but still stored.
            if (!defaults.containsKey(key) && !values.containsKey(key))
                Log.log("Setting preference without a default: " + key);
            // Read under the same lock, which get re-enters, so before and the update see one
            // state.
            before = get(key);
            // A value equal to the default is removed rather than stored, e.g. setting a key whose
            // default is "1" to 1 leaves no user entry and get falls back to the default.
            if (text.equals(defaults.get(key)))
                values.remove(key);
            else
                values.put(key, text);
        }
        // No notification when the text matches the prior effective value or when an override
        // masks the key, since get's result is then unchanged.
        if (!text.equals(before) && !overrides.containsKey(key))
            fire(key);
    }

    /**
     * Each alias below routes through set, so all conversion happens in toText.
     */
    public static void put(String key, Object value) { set(key, value); }
    public static void setValue(String key, Object value) { set(key, value); }
    public static void setString(String key, Object value) { set(key, value); }
    public static void putString(String key, Object value) { set(key, value); }
    public static void setBoolean(String key, boolean value) { set(key, value); }
    public static void putBoolean(String key, boolean value) { set(key, value); }
    public static void setInt(String key, int value) { set(key, value); }
    public static void putInt(String key, int value) { set(key, value); }
    public static void setLong(String key, long value) { set(key, value); }
    public static void setDouble(String key, double value) { set(key, value); }
    public static void putDouble(String key, double value) { set(key, value); }
    public static void setColor(String key, Color value) { set(key, value); }
    public static void putColor(String key, Color value) { set(key, value); }

    private static String toText(Object value) {
        if (value == null)
            return "";
        if (value instanceof Color) {
            Color c = (Color) value;
            // Locale.ROOT keeps ASCII hex digits; each channel is scaled to 0 to 255, e.g. pure
            // red gives "#ff0000".
            String rgb = String.format(Locale.ROOT, "#%02x%02x%02x", Math.round(c.getRed() * 255),
                    Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
            // Opacity below 1 appends an alpha byte: 0.5 times 255 is 127.5, rounded to 128,
            // giving "#ff000080" for half-transparent red.
            return c.getOpacity() >= 1.0 ? rgb : rgb + String.format(Locale.ROOT, "%02x", Math.round(c.getOpacity() * 255));
        }
        if (value instanceof double[]) {
            StringBuilder sb = new StringBuilder();
            for (double d : (double[]) value)
                sb.append(sb.length() == 0 ? "" : ",").append(d);
            return sb.toString();
        }
        // Other values use their string form, so setInt(3) stores "3" and setDouble(3.0) stores
        // "3.0".
        return String.valueOf(value);
    }

    /** Registers a listener for the given keys, or for every key when none are given. */
    public static void addListener(PreferenceListener listener, String... keys) {
        // A null listener is ignored; with no keys the empty set makes the registration receive
        // every key.
        if (listener != null)
            listeners.add(new Registration(listener, ImmutableSet.copyOf(keys)));
    }

    public static void removeListener(PreferenceListener listener) {
        // Compares by identity and drops every registration of that listener.
        listeners.removeIf(r -> r.listener == listener);
    }

    private static void fire(String key) {
        for (Registration r : listeners) {
            if (r.wants(key))
                r.listener.preferenceChanged(key);
        }
    }

    private static void fireChanges(Map<String, String> before) {
        Map<String, String> after = getSnapshot();
        // Keys whose value is new or changed are fired first, then keys that vanished, e.g. an
        // override-only key deleted from the file.
        for (Map.Entry<String, String> e : after.entrySet()) {
            if (!e.getValue().equals(before.get(e.getKey())))
                fire(e.getKey());
        }
        for (String key : before.keySet()) {
            if (!after.containsKey(key))
                fire(key);
        }
    }

    /** All known preferences with their effective values. */
    public static SortedMap<String, String> getSnapshot() {
        ensureInitialized();
        synchronized (Preferences.class) {
            // Layered in the same order get uses, each putAll overwriting the layer below.
            SortedMap<String, String> snapshot = new TreeMap<>(defaults);
            snapshot.putAll(values);
            snapshot.putAll(overrides);
            return Collections.unmodifiableSortedMap(snapshot);
        }
    }

    /** "key = value", noting where the value comes from. */
    public static String describePreference(String key) {
        ensureInitialized();
        synchronized (Preferences.class) {
            // The source label follows get's order, so it names the map that supplied the value.
            String source = overrides.containsKey(key) ? "override" : values.containsKey(key) ? "user" : defaults.containsKey(key) ? "default" : "unknown";
            return key + " = " + get(key) + " (" + source + ")";
        }
    }
}
