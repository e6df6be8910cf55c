/*
 * Writes a pack header's details as XML and parses them back, checking the name, seal UUID and the
 * single compound reference with its pack entry. A second case feeds hand-written XML whose save
 * time is not a number and expects the parser to return null instead of throwing.
 */
package bratenia.ccma.io.packdetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.pack.PackHeader;
import bratenia.utils.export.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Both cases go through PackDetailsFormat alone, with no pack archive around the XML.
 */
class PackDetailsFormatTest {

    @Test
    void detailsSurviveWritingAndReading() throws Exception {
        final UUID seal = UUID.randomUUID();
        final CompoundReference ref = new CompoundReference(UUID.randomUUID(), 1234L, "Alanine");
        // A LinkedHashMap keeps insertion order, so the one entry read back is the one put in.
        final Map<CompoundReference, String> contents = new LinkedHashMap<>();
        contents.put(ref, "Alanine.xcpd");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XmlWriter writer = XmlWriter.create(out)) {
            new PackDetailsFormat().write(writer, new PackHeader("Amino acids", seal, contents));
            // The writer is flushed inside the try block so that the bytes are in the stream
            // before it closes and before they are parsed.
            writer.flush();
        }
        final PackHeader read = new PackDetailsFormat().parse(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("Amino acids", read.getName());
        assertEquals(seal, read.getUuid());
        assertEquals(1, read.getCompoundCount());
        // The header holds exactly one compound, so the first key is the only one.
        final CompoundReference readRef = read.getContents().keySet().iterator().next();
        // The reference compares equal to the original, and the name and save time are then
        // checked separately.
        assertEquals(ref, readRef);
        assertEquals("Alanine", readRef.getName());
        assertEquals(1234L, readRef.getLastSaveDateMs());
        assertEquals("Alanine.xcpd", read.getContents().get(readRef));
    }

    @Test
    void aBadSaveTimeRejectsTheDetails() {
        // Every element is valid except lastSaveDateMs, whose text "soon" cannot be read as
        // milliseconds.
        final String xml = "<packDetails xmlns=\"bratenia:oddjob:packdetails:1\"><name>P</name><contents>"
                + "<compound backupName=\"A\"><packEntry>A.xcpd</packEntry><uuid>" + UUID.randomUUID()
                + "</uuid><lastSaveDateMs>soon</lastSaveDateMs></compound></contents></packDetails>";
        // A bad field rejects the whole header as null, not just that one compound.
        assertNull(new PackDetailsFormat().parse(new ByteArrayInputStream(xml.getBytes())));
    }
}
