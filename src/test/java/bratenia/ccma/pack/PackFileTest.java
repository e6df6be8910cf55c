/*
 * Writes compounds with PackFile into a temporary folder and reads them back through readPackFile
 * and listPackEntries. It also checks that a write cancelled beforehand reports failure and leaves
 * no file.
 */
package bratenia.ccma.pack;

import bratenia.ccma.compound.Compound;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A pack of compounds written by PackFile and read back. */
class PackFileTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    /**
     * Every field a pack entry may carry is set; only the name and the random UUID differ between
     * compounds.
     */
    private static Compound compound(String name) {
        final Compound c = new Compound();
        c.setName(name);
        c.setUuid(UUID.randomUUID());
        c.setTimestamp(1_500_000_000_000L);
        c.setAuthor("tester");
        c.setSpecFrequency(600.0);
        c.setPulseSequence("noesy");
        c.setPhRange(new Range(6.0, 8.0));
        c.setComment("test compound");
        c.setCcid(42L);
        return c;
    }

    @Test
    void packWrittenWithScrambledNamesReadsBack() {
        final Compound a = compound("Alanine");
        // The slash in this name must come back unchanged from the pack.
        final Compound b = compound("Citrate/2");
        final Path pack = dir.resolve("mine.pack");

        // true means the write succeeded; the sixth argument is the cancel token, null here.
        assertTrue(PackFile.writePackFile(pack, "mine", Arrays.asList(a, b), 2, true, null, null));

        final PackHeader header = PackFile.readPackFile(pack);
        assertNotNull(header);
        assertEquals("mine", header.getName());

        final List<Compound> read = PackFile.listPackEntries(pack);
        assertNotNull(read);
        assertEquals(2, read.size());
        // Entries read back keep the order they were written in: a first, b second.
        assertEquals(a.getUuid(), read.get(0).getUuid());
        assertEquals("Citrate/2", read.get(1).getName());
        assertEquals(600.0, read.get(1).getFrequency(), 1e-9);
    }

    @Test
    void cancelledWriteReportsFailure() {
        final Path pack = dir.resolve("cancelled.pack");
        final CancelToken cancel = new CancelToken();
        // Cancelled before the write starts, so the write must return false without creating the
        // file.
        cancel.cancel();

        assertFalse(PackFile.writePackFile(pack, "mine", Arrays.asList(compound("Alanine")), 1, true, cancel, null));
        assertFalse(Files.exists(pack));
    }
}
