package bratenia.ccma.application;

import bratenia.ccma.application.preferences.Preferences;

import javafx.scene.paint.Color;

/**
 * Application-wide configuration the views read: the colour palette kept in the preferences.
 */
public final class AppConfig {

    /** Colours by preference key, such as {@code processor.color.csi}. */
    public static final Palette palette = Preferences::getColor;

    /** Looks up a configured colour by its key. */
    @FunctionalInterface
    public interface Palette {
        Color getColor(String key);
    }

    private AppConfig() {
    }
}
