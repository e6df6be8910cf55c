package bratenia.ccma.legacyuuid;

import bratenia.ccma.compound.AnalysisMethod;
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
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bratenia.ccma.pack.PackFile;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/** The library database's jobs: add compounds from a compound file or a pack the program wrote, a smart set, new/rename/remove a set. */
class LibraryJobsTest {
    private static Path profile;

    @BeforeAll
    static void openLibrary() throws Exception {
        profile = TestProfile.start();
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    private static Path exportCompound(String name) {
        final Compound compound = compound(name);
        final Path file = profile.resolve(name + ".xcpd");
        assertTrue(new CompExporter().exportTo(compound, file));
        return file;
    }

    private static Compound compound(String name) {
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

    @Test
    void addCompoundsImportsAnExportedCompoundFile() {
        final Path file = exportCompound("citrate");
        final int before = onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount());
        final int[] counts = new CompoundImporter().importPaths(Set.of(file), null, null);
        assertNotNull(counts);
        assertEquals(1, counts[0]);
        assertEquals(before + 1, (int) onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount()));
    }

    @Test
    void addCompoundsImportsAPackAsExportWritesIt() {
        final Path pack = profile.resolve("serum.pack");
        assertTrue(PackFile.writePackFile(pack, "Serum", List.of(compound("Glucose"), compound("Glycine")), 2, false,
            CancelToken.NONE, Gauge.NULL_GAUGE));
        assertEquals("Serum", PackFile.readPackFile(pack).getName());
        final int before = onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount());
        final int[] counts = new CompoundImporter().importPaths(Set.of(pack), null, null);
        assertNotNull(counts);
        assertEquals(2, counts[0]);
        assertEquals(before + 2, (int) onFx(() -> LibraryDatabase.getCompoundLibrary().getCompoundCount()));
    }

    @Test
    void smartSetSelectsTheMatchingLibraryCompounds() {
        assertNotNull(new CompoundImporter().importPaths(Set.of(exportCompound("Alanine"), exportCompound("Betaine")), null, null));
        final SmartCompoundSet smart = new SmartCompoundSet(UUID.randomUUID(), "Ala", 600, true,
            RuleFactory.create(Attribute.NAME, FilterOperator.STARTS_WITH, new Condition2("Ala", FilterValueType.STRING)));
        assertEquals(1, onFx(() -> LibraryDatabase.getCompoundLibrary().findCompounds(smart, false)).size());
    }

    @Test
    void newRenameAndRemoveSet() {
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        final CompoundSet added = onFx(() -> sets.addSetWithUniqueName(
            new ListCompoundSet(UUID.randomUUID(), "Serum", Set.of()), true, "test"));
        final ListCompoundSet renamed = new ListCompoundSet((ListCompoundSet) added, "Serum panel");
        onFx(() -> { sets.updateSet(renamed, "test"); return null; });
        assertEquals("Serum panel", onFx(() -> sets.getSet(added.getUuid())).getName());
        onFx(() -> { sets.removeSetNamed(renamed, "test"); return null; });
        assertFalse(onFx(() -> sets.containsSet(added.getUuid())));
    }
}
