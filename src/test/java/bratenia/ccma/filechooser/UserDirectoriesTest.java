/*
 * Creates a UserDirectories bound to three preference keys: the last used folder, whether to use
 * the standard folder, and the standard folder. It checks how getLastDirectory chooses between
 * them. Setting the last folder stores it in its preference, and the standard folder replaces it
 * only while the flag is on and the folder exists.
 */
package bratenia.ccma.filechooser;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.preferences.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UserDirectoriesTest {
    @BeforeAll
    static void profile() throws IOException {
        System.setProperty("platform.profile.location", Files.createTempDirectory("dirs-test").toString());
        ProfilePaths.initProfile();
        Preferences.initialize();
    }

    @Test
    void dialogsStartInTheFolderUsedLastUnlessTheStandardOneIsAskedFor() throws IOException {
        Path last = Files.createTempDirectory("last");
        Path standard = Files.createTempDirectory("standard");
        UserDirectories dirs = UserDirectories.create("simulator.documentdir.lastused",
                "simulator.documentdir.use.standard", "simulator.documentdir.standard");
        // The flag is turned off first, so getLastDirectory should give the saved last folder.
        Preferences.setBoolean("simulator.documentdir.use.standard", false);
        dirs.setLastDirectory(last);
        assertEquals(last.toString(), Preferences.getString("simulator.documentdir.lastused"));
        // A new instance reads the folder back from the preference.
        assertEquals(last, UserDirectories.create("simulator.documentdir.lastused",
                "simulator.documentdir.use.standard", "simulator.documentdir.standard").getLastDirectory());

        Preferences.setString("simulator.documentdir.standard", standard.toString());
        Preferences.setBoolean("simulator.documentdir.use.standard", true);
        // The same instance picks up the preference change, so the choice is made on each call
        // rather than when the instance is created.
        assertEquals(standard, dirs.getLastDirectory());

        // The folder is newly created and empty, which Files.delete needs in order to remove it.
        Files.delete(standard);
        assertEquals(last, dirs.getLastDirectory(), "a standard folder that is gone is not used");
    }
}
