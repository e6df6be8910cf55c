/*
 * Round-trips one fully populated reference card through MetaCompoundBinding. It writes the card
 * to a .xmc file in a temporary folder, puts the structure file it names next to it, and parses
 * the card back. Key fields must survive, and the registry must find the structure relative to the
 * card's path. The JavaFX platform is started once beforehand, and a runtime that is already
 * running is accepted.
 */
package bratenia.ccma.metacompound;

import bratenia.ccma.metacompound.io.MetaCompoundBinding;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.expr.Expression;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A reference card (.xmc) with its structure file beside it, written and read back as the registry reads a card folder. */
class MetaCompoundFileTest {

    /**
     * JUnit injects a new temporary directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, so that
            // case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void cardAndStructureReadBack() throws Exception {
        // Compound here is this package's own type, since none is imported. "citrate.svg" is the
        // structure file name that is written beside the card below.
        final Compound card = new Compound(100123L, true, "Citrate", "2-hydroxypropane-1,2,3-tricarboxylic acid",
                List.of("Citric acid"), "citrate.svg", "C6H8O7", Expression.of(192.12), "77-92-9", List.of("5949-29-1"),
                Map.of(DatabaseId.HMDB, "HMDB0000094"), "InChI=1S/C6H8O7", "KRKNYBCHXYNGOX-UHFFFAOYSA-N",
                "OC(=O)CC(O)(CC(O)=O)C(O)=O", Map.of());
        final Path xmc = dir.resolve("citrate.xmc");
        // Try-with-resources closes the writer and then the stream, so the file is complete before
        // parse reads it.
        try (OutputStream out = Files.newOutputStream(xmc); XmlWriter writer = XmlWriter.create(out)) {
            new MetaCompoundBinding().write(writer, card);
        }
        // Written after the card but before parsing, under the name the card gives.
        Files.write(dir.resolve("citrate.svg"), "<svg/>".getBytes(StandardCharsets.UTF_8));

        final Compound read = new MetaCompoundBinding().parse(xmc);
        assertNotNull(read);
        assertEquals(100123L, read.getCcid());
        assertEquals("Citrate", read.getCommonName());
        assertEquals(List.of("Citric acid"), read.getAlternateNames());
        assertEquals("77-92-9", read.getPrimaryCasNumber());
        assertEquals("HMDB0000094", read.getExternalReferences().get(DatabaseId.HMDB));
        assertEquals("OC(=O)CC(O)(CC(O)=O)C(O)=O", read.getSmilesCode());
        assertEquals(192.12, read.getMolecularWeight().getValue(), 1e-9);
        // The card's path is passed so that the structure is looked up beside it.
        assertEquals("<svg/>", MetaCompoundRegistry.readStructure(read, xmc));
    }
}
