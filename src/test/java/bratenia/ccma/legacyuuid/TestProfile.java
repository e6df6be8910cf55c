package bratenia.ccma.legacyuuid;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.metacompound.MetaCompoundRegistry;

import javafx.application.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Sets up what the program's start does before a module opens: toolkit, profile, reference cards, library. */
public final class TestProfile {
    private static boolean started = false;

    private TestProfile() {
    }

    /** @return the profile directory, one per test run */
    public static synchronized Path start() throws Exception {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // toolkit already running
            }
            System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
            ProfilePaths.initProfile();
            MetaCompoundRegistry.initialize(); // a new profile has no reference cards: false, but ready
            if (LibraryDatabase.getInstance().open() != LibraryDatabase.State.OK) {
                throw new IllegalStateException("library did not open");
            }
            started = true;
        }
        return Paths.get(System.getProperty("platform.profile.location"));
    }
}
