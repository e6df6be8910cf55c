package bratenia.ccma.application;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Notices a run that ended without shutting down (often the graphics driver): a marker file in the
 * profile lives while the program runs. Finding it at the next start switches hardware-accelerated
 * graphics off.
 */
final class GraphicsCrashDetector {
    private static final String MARKER = "graphics.running";

    private GraphicsCrashDetector() {}

    static void start() {
        Path marker = ProfilePaths.profileDirectory().resolve(MARKER);
        try {
            if (Files.exists(marker) && Preferences.getBoolean("platform.javafx.hwaccel.allow")) {
                Log.log("WARNING: the last run did not shut down; hardware-accelerated graphics are switched off.");
                Preferences.setBoolean("platform.javafx.hwaccel.allow", false);
                Preferences.save();
            }
            Files.write(marker, new byte[0]);
        } catch (IOException e) {
            Log.logWithCause("cannot write " + marker, e);
        }
    }

    static void stop() {
        try {
            Files.deleteIfExists(ProfilePaths.profileDirectory().resolve(MARKER));
        } catch (IOException e) {
            Log.logWithCause("cannot remove the graphics marker", e);
        }
    }
}
