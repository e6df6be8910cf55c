package bratenia.ccma.legacyuuid;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.utils.range.Range;

import javafx.application.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** Starts the toolkit on a fresh profile in that folder, in evaluation mode, as the program starts without a licence. */
    public static void evaluate(final Path profile) {
        System.setProperty("platform.profile.location", profile.toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        Platform.setImplicitExit(false);
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
    }

    /** @return a new peak-based 600 MHz compound of that name, as the Compound Builder makes one */
    public static Compound compound(String name) {
        final Compound compound = new Compound();
        compound.setId(UUID.randomUUID());
        compound.setName(name);
        compound.setTimestamp(1L);
        compound.setMethod(AnalysisMethod.PEAK_BASED);
        compound.setSpecFrequency(600);
        compound.setPulseSequence("noesy");
        compound.setPhRange(new Range(6, 8));
        compound.setComment("");
        compound.setAuthor("tester");
        compound.setCcid(-1L);
        return compound;
    }

    /** @return the compound file of a new compound of that name, written into the profile as the Compound Builder saves it */
    public static Path exportCompound(String name) throws Exception {
        final Path file = start().resolve(name + ".xcpd");
        if (!new CompExporter().exportTo(compound(name), file)) {
            throw new IllegalStateException("not written: " + file);
        }
        return file;
    }
}
