/*
 * Runs the library's jobs against a shared test profile that is opened once for the whole class.
 * The jobs tested are packing chosen compounds and importing the pack back after removing them,
 * rejecting a pack whose details name a missing compound, exporting and reopening an .xcpd file,
 * matching a smart set, and adding, renaming and removing a compound set. Imports go through
 * CompoundImporter, and library reads and set changes run on the FX thread through onFx. Compounds
 * imported by one test stay in the library for the others.
 */
package bratenia.ccma.legacyuuid;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XorOutputStream;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.files.FileUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bratenia.ccma.pack.PackFile;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The library's jobs: export compounds as a pack or a compound file and read them back, a smart set, new/rename/remove a set. */
class LibraryJobsTest {
    /**
     * This holds the profile folder from TestProfile.start; the pack and compound files of every
     * test are written there.
     */
    private static Path profile;

    @BeforeAll
    static void openLibrary() throws Exception {
        profile = TestProfile.start();
    }

    /**
     * Runs the supplier on the FX thread and returns its result, as library access here is done on
     * that thread.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    /**
     * Returns the first library compound with exactly that name, or null if none is in the
     * library.
     */
    private static BaseCompound inLibrary(String name) {
        return onFx(() -> Arrays.stream(LibraryDatabase.getCompoundLibrary().getCompounds())
            .filter(c -> name.equals(c.getName())).findFirst().orElse(null));
    }

    @Test
    void exportAsPackThenAddThePackBack() throws Exception {
        // importPaths returns null when the library itself fails, so a non-null result means the
        // files were handled.
        assertNotNull(new CompoundImporter().importPaths(
            Set.of(TestProfile.exportCompound("Glucose"), TestProfile.exportCompound("Glycine")), null, null));
        final List<BaseCompound> chosen = List.of(inLibrary("Glucose"), inLibrary("Glycine"));
        // after the file dialog, Export as a pack reads the chosen compounds from the library and packs them
        final LibraryDatabase db = LibraryDatabase.getInstance();
        // This follows what Export as a pack does: each chosen compound is loaded in full from the
        // library, and a compound the library lacks becomes a null entry.
        final List<Compound> loaded = chosen.stream().map(c -> db.hasCompound(c.getCompound()) ? db.loadCompound(c.getCompound()) : null)
            .collect(Collectors.toList());
        final Path pack = profile.resolve("Serum.pack");
        // The pack is written under the name "Serum" with all loaded compounds, using a token that
        // never cancels and a gauge that shows nothing.
        assertTrue(PackFile.writePackFile(pack, "Serum", loaded, loaded.size(), false, CancelToken.NONE, Gauge.NULL_GAUGE));
        assertEquals("Serum", PackFile.readPackFile(pack).getName());
        // once they have left the library, adding the pack brings them back as they were
        for (BaseCompound c : chosen) {
            // removeCompound reports success, and both compounds must leave the library before the
            // pack is imported.
            assertTrue(db.removeCompound(c.getKey(), "test"));
        }
        assertNull(inLibrary("Glucose"));
        final int[] counts = new CompoundImporter().importPaths(Set.of(pack), null, null);
        assertNotNull(counts);
        // counts[0] is the number of compounds the pack brought in, so both removed compounds must
        // be added again.
        assertEquals(2, counts[0]);
        for (BaseCompound c : chosen) {
            // Equality of BaseCompound shows that each compound returns as it was, not as a new
            // entry.
            assertEquals(c, inLibrary(c.getName()));
        }
    }

    @Test
    void packThatListsCompoundsItDoesNotHoldIsAFailedFile() throws Exception {
        final Path whole = profile.resolve("Urine.pack");
        assertTrue(PackFile.writePackFile(whole, "Urine", List.of(TestProfile.compound("Urea")), 1, false, CancelToken.NONE, Gauge.NULL_GAUGE));
        // the same pack with its details only: they name a compound the pack lacks
        final Path pack = profile.resolve("Urine-details.pack");
        // The copy keeps only the details.xml entry, taken byte for byte from the complete pack,
        // so its details name Urea while it holds no compound file.
        try (ZipArchive zip = new ZipArchive(whole); ZipOutputStream out = new ZipOutputStream(new XorOutputStream(Files.newOutputStream(pack)))) {
            out.putNextEntry(new ZipEntry("details.xml"));
            zip.openNamedEntry("details.xml").transferTo(out);
        }
        final int[] counts = new CompoundImporter().importPaths(Set.of(pack), null, null);
        // A non-null result shows that the import treats the pack as one bad file instead of a
        // library failure.
        assertNotNull(counts, "the import reports the file, not a library failure");
        // A count of -1 marks the file as failed.
        assertEquals(-1, counts[0]);
    }

    @Test
    void exportAsCompoundFileThenOpenIt() throws Exception {
        // Comment and ccid are set to values other than the defaults of TestProfile.compound, so
        // the round trip can tell them apart.
        final Compound made = TestProfile.compound("Taurine");
        made.setComment("from urine");
        made.setCcid(100321L);
        final Path source = profile.resolve("Taurine-source.xcpd");
        assertTrue(new CompExporter().exportTo(made, source));
        assertNotNull(new CompoundImporter().importPaths(Set.of(source), null, null));
        final BaseCompound chosen = inLibrary("Taurine");
        assertNotNull(chosen);
        // after the file dialog, Export as .xcpd gives the chosen file the extension, reads the compound and writes it
        final Path file = FileUtils.replaceExtension(profile.resolve("taurine"), FileType.XCPD.getExtension());
        assertTrue(new CompExporter().exportTo(LibraryDatabase.getInstance().loadCompound(chosen.getCompound()), file));
        // the Compound Builder opens the file: the same compound
        final Compound opened = (Compound) new CompExporter().read(file);
        assertNotNull(opened);
        // getCompound is the identity compared here, so the reopened file is the same compound and
        // not a copy with a new identity.
        assertEquals(made.getCompound(), opened.getCompound());
        // 600.0 is the frequency set by TestProfile.compound, and the other values come from that
        // method or from the setters above.
        assertEquals(List.of("Taurine", "tester", "noesy", "from urine", 100321L, 600.0, made.getPhRange()),
            List.of(opened.getName(), opened.getAuthor(), opened.getPulseSequence(), opened.getComment(), opened.getCcid(),
                opened.getFrequency(), opened.getPhRange()));
        // and so does the library: the compound of the file is the one it holds
        assertEquals(chosen, new BaseCompound(opened));
        assertEquals(List.of("noesy", "from urine"), List.of(chosen.getPulseSequence(), chosen.getComment()));
    }

    @Test
    void smartSetSelectsTheMatchingLibraryCompounds() throws Exception {
        assertNotNull(new CompoundImporter().importPaths(Set.of(TestProfile.exportCompound("Alanine"), TestProfile.exportCompound("Betaine")), null, null));
        // The rule keeps compounds whose name starts with "Ala".
        final SmartCompoundSet smart = new SmartCompoundSet(UUID.randomUUID(), "Ala", 600, true,
            RuleFactory.create(Attribute.NAME, FilterOperator.STARTS_WITH, new Condition2("Ala", FilterValueType.STRING)));
        // The library also holds compounds from the other tests, and among all the names used in
        // this class only Alanine starts with "Ala", so exactly one match is expected.
        assertEquals(1, onFx(() -> LibraryDatabase.getCompoundLibrary().findCompounds(smart, false)).size());
    }

    @Test
    void newRenameAndRemoveSet() {
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        // The set returned as added is the one that is renamed, looked up and removed below.
        final CompoundSet added = onFx(() -> sets.addSetWithUniqueName(
            new ListCompoundSet(UUID.randomUUID(), "Serum", Set.of()), true, "test"));
        // The copy keeps the added set's data under a new name and goes to updateSet in place of
        // the original.
        final ListCompoundSet renamed = new ListCompoundSet((ListCompoundSet) added, "Serum panel");
        onFx(() -> { sets.updateSet(renamed, "test"); return null; });
        assertEquals("Serum panel", onFx(() -> sets.getSet(added.getUuid())).getName());
        onFx(() -> { sets.removeSetNamed(renamed, "test"); return null; });
        // The set is no longer found by its UUID after removal.
        assertFalse(onFx(() -> sets.containsSet(added.getUuid())));
    }
}
