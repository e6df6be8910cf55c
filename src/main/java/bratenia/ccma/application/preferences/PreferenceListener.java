package bratenia.ccma.application.preferences;

/** Told when a preference it was registered for changes (see {@link Preferences#addListener}). */
@FunctionalInterface
public interface PreferenceListener {
    void preferenceChanged(String key);
}
