/*
 * Points the profile folder at a new temporary directory, then checks GraphicsCrashDetector's
 * marker file. start creates the marker and stop deletes it. A start that finds a marker left by a
 * run that was never stopped turns hardware acceleration off in the preferences.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.preferences.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GraphicsCrashDetectorTest {
    @BeforeAll
    static void profile() throws IOException {
        // The property is set before initProfile so the profile and its preferences live in the
        // temporary folder.
        System.setProperty("platform.profile.location", Files.createTempDirectory("crash-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
    }

    @Test
    void aRunThatDidNotShutDownSwitchesHardwareGraphicsOff() {
        Path marker = ProfilePaths.profileDirectory().resolve("graphics.running");
        Preferences.setBoolean("platform.javafx.hwaccel.allow", true);
        GraphicsCrashDetector.start();
        assertTrue(Files.exists(marker));
        GraphicsCrashDetector.stop();
        assertFalse(Files.exists(marker));
        GraphicsCrashDetector.start();
        // A start that finds no marker leaves the preference on.
        assertTrue(Preferences.getBoolean("platform.javafx.hwaccel.allow"));
        // No stop: the next start finds the marker.
        GraphicsCrashDetector.start();
        assertFalse(Preferences.getBoolean("platform.javafx.hwaccel.allow"));
        // Removes the marker so it does not outlive the test.
        GraphicsCrashDetector.stop();
    }
}
