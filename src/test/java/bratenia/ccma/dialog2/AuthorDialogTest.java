/*
 * Sets up a new profile in a temporary folder, loads preferences and disposes the application
 * context, so the test runs without the program unlocked. It then checks which author names the
 * dialog accepts.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The author dialog: which names a compound may be signed with when the program is not unlocked. */
class AuthorDialogTest {
    @BeforeAll
    static void evaluationMode() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("author-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        AppContext.dispose();
    }

    @Test
    void acceptsAUsersNameButNotTheMakersReservedNames() {
        // This guards the name checks that follow, which are only meaningful while the program is
        // restricted.
        assertFalse(AppContext.getInstance().isUnrestricted());
        assertTrue(AuthorDialog.isValidAuthor("Jane Doe"));
        // An empty name counts as valid.
        assertTrue(AuthorDialog.isValidAuthor(""));
        assertFalse(AuthorDialog.isValidAuthor(BuildInfo.getCompanyName()));
        // A reserved name in upper case with surrounding spaces is still rejected, so the check
        // ignores case and outer blanks.
        assertFalse(AuthorDialog.isValidAuthor(" " + CommonMessages.compoundDefaultBrateniaAuthorName$.toUpperCase() + " "));
    }
}
