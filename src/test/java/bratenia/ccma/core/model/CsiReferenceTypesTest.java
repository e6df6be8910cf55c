/*
 * Exercises the static registry of CSI references against a fresh profile. load reads the built-in
 * references plus those saved in the profile, add writes a user reference to the csindicators
 * file, and remove deletes it, so a later load sees each change. Because the registry and profile
 * are shared between tests, each test calls load first and removes what it added before ending.
 */
package bratenia.ccma.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.utils.expr.Expression;

import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CSI references the program offers: built-in ones and the user's, kept in the profile's csindicators file. */
class CsiReferenceTypesTest {

    /**
     * Runs once before all tests. It starts the JavaFX platform, sets the profile location to a
     * new temporary directory and only then calls initProfile, so the profile starts empty.
     */
    @BeforeAll
    static void newProfile() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
        ProfilePaths.initProfile();
    }

    @Test
    void userReferencesAreSavedToTheProfileAndReadAgainAtStart() throws Exception {
        CsiReferenceTypes.load(); // a new profile: the built-in references only
        assertEquals(CsiReferenceTypes.NONE, CsiReferenceTypes.getAll().get(0));
        assertFalse(CsiReferenceTypes.getTypes().contains(CsiReferenceTypes.NONE));
        // builtIn counts what a fresh load yields, NONE included; user references are listed after
        // these.
        final int builtIn = CsiReferenceTypes.getAll().size();

        final Calibration formate = CsiReferenceTypes.create("Formate", Concentration.of(2.0), Expression.parse("8.44+0.01*(ph-7)"),
            Expression.of(0.8), Expression.of(1.2));
        CsiReferenceTypes.add(formate);
        // add saves at once: the name is in the csindicators file before any reload.
        assertTrue(Files.readString(ProfilePaths.csIndicatorsPath()).contains("Formate"));

        CsiReferenceTypes.load(); // as the next start reads them
        final List<Calibration> all = CsiReferenceTypes.getAll();
        assertEquals(builtIn + 1, all.size());
        final Calibration read = all.get(builtIn);
        // The reloaded reference equals the created one and keeps its expressions: 8.44 + 0.01 ×
        // (8 − 7) = 8.45 at pH 8, and the constant width 1.2. A single user reference also becomes
        // the default.
        assertEquals(formate, read);
        assertEquals(8.45, read.valueFor(new PH(8.0)), 1e-9);
        assertEquals(1.2, read.widthFor(PH.DEFAULT, 600), 1e-9);
        assertEquals(read, CsiReferenceTypes.getDefault());

        CsiReferenceTypes.remove(read);
        // Removing a built-in reference leaves the count after reload unchanged.
        CsiReferenceTypes.remove(CsiReferenceTypes.TYPE_210); // built-in ones stay
        CsiReferenceTypes.load();
        assertEquals(builtIn, CsiReferenceTypes.getAll().size());
    }

    @Test
    void severalUserReferencesAreReadInTheOrderTheyWereDefined() {
        CsiReferenceTypes.load();
        final int builtIn = CsiReferenceTypes.getAll().size();
        final List<String> names = List.of("Formate", "Maleate", "Acetate", "Imidazole", "Urea");
        for (final String name : names)
            CsiReferenceTypes.add(CsiReferenceTypes.create(name, Concentration.of(1.0), Expression.of(1.0), Expression.of(1.0), Expression.of(1.0)));
        CsiReferenceTypes.load(); // the next start: the ids, and so the CSI an import remembers, follow this order
        final List<Calibration> all = CsiReferenceTypes.getAll();
        assertEquals(names, all.subList(builtIn, all.size()).stream().map(Calibration::getName).toList());
        // With several user references, the first one added is the default.
        assertEquals("Formate", CsiReferenceTypes.getDefault().getName());
        // Removing every added reference restores the profile that a fresh load expects.
        all.subList(builtIn, all.size()).forEach(CsiReferenceTypes::remove);
    }
}
