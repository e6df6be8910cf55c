/*
 * Covers Preferences on a temp profile: typed setters and getters, saving to prefsPath, per-key
 * listeners, override text, and refusal of unknown keys. All tests share one static Preferences
 * state and one file, so a value set in one test remains for the others.
 */
package bratenia.ccma.application.preferences;

import bratenia.ccma.application.ProfilePaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import static org.junit.jupiter.api.Assertions.*;

class PreferencesTest {
    @BeforeAll
    static void profile() throws IOException {
        System.setProperty("platform.profile.location", Files.createTempDirectory("prefs-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
    }

    @Test
    void valuesAreTypedKeptAndSaved() throws IOException {
        // The key exists before anything was set, so known keys come with the profile.
        assertTrue(Preferences.hasKey("profiler.recentfile.count"));
        Preferences.setInt("profiler.recentfile.count", 3);
        Preferences.setColor("profiler.color.sumline", Color.web("#102030"));
        assertEquals(3, Preferences.getInt("profiler.recentfile.count"));
        assertEquals(Color.web("#102030"), Preferences.getColor("profiler.color.sumline"));

        assertTrue(Preferences.save());
        String saved = new String(Files.readAllBytes(ProfilePaths.prefsPath()), StandardCharsets.UTF_8);
        // Each saved line has the form key=value.
        assertTrue(saved.contains("profiler.recentfile.count=3"), saved);
        // A value equal to its default is not written.
        Preferences.setInt("profiler.recentfile.count", 8);
        Preferences.save();
        saved = new String(Files.readAllBytes(ProfilePaths.prefsPath()), StandardCharsets.UTF_8);
        // 8 is this key's default, so its line disappears after the second save.
        assertFalse(saved.contains("profiler.recentfile.count"), saved);
    }

    @Test
    void listenersHearOnlyTheirKeysAndOnlyRealChanges() {
        List<String> heard = new ArrayList<>();
        // The listener is handed the changed key's name, which goes into the list.
        PreferenceListener listener = heard::add;
        Preferences.addListener(listener, "processor.show.gridlines");
        boolean before = Preferences.getBoolean("processor.show.gridlines");
        Preferences.setBoolean("processor.show.gridlines", !before);
        // Setting the same value again raises no event, the overview key was never registered, and
        // after removeListener nothing is heard, so exactly one name is expected.
        Preferences.setBoolean("processor.show.gridlines", !before);
        Preferences.setBoolean("processor.show.overview", !Preferences.getBoolean("processor.show.overview"));
        Preferences.removeListener(listener);
        Preferences.setBoolean("processor.show.gridlines", before);
        assertEquals(List.of("processor.show.gridlines"), heard);
    }

    @Test
    void overridesWinOverTheUsersValue() {
        Preferences.setDouble("profiler.initial.zoom.left", 9.5);
        // Override text in key=value form, with a // line that parsing must pass over.
        Preferences.setOverrideText("// test\nprofiler.initial.zoom.left=4.25\n");
        Preferences.applyOverrides();
        assertEquals(4.25, Preferences.getDouble("profiler.initial.zoom.left"));
        Preferences.setOverrideText("");
        // Empty override text brings the user's 9.5 back, so applying an override does not
        // overwrite the stored value.
        Preferences.applyOverrides();
        assertEquals(9.5, Preferences.getDouble("profiler.initial.zoom.left"));
    }

    @Test
    void unknownPreferencesAreRefusedOnReading() {
        assertFalse(Preferences.isValidKey("no.such.preference"));
        // Reading an unknown key throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> Preferences.getBoolean("no.such.preference"));
    }
}
