/*
 * Writes two compound keys to XML with CompoundSetIo and reads them back in the same order with
 * their backup names. It then checks that an unparsable UUID in any one entry makes the whole read
 * return null.
 */
package bratenia.ccma.analysis.io.compounds.xml;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.utils.export.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A compound key list (bratenia:oddjob:cmpds:2) written and read back; a bad key fails the whole list. */
class CompoundSetIoTest {

    @Test
    void compoundListReadsBackAndBadKeyFails() throws Exception {
        // The LinkedHashSet keeps Alanine before Citrate, the order the read-back check relies on.
        final Set<Compound> compounds = new LinkedHashSet<>(List.of(new Compound(UUID.randomUUID(), 1L, "Alanine"),
                new Compound(UUID.randomUUID(), 2L, "Citrate")));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the writer flushes it before the bytes are turned into text.
        try (XmlWriter writer = XmlWriter.create(out)) {
            new CompoundSetIo().writeCompounds(writer, compounds);
        }
        final String xml = out.toString(StandardCharsets.UTF_8);

        final Set read = new CompoundSetIo().readCompounds(xml);
        assertEquals(compounds, read);
        assertEquals("Citrate", ((Compound) read.stream().skip(1).findFirst().get()).getBackupName());
        // Only the first uuid element is broken and the second is still valid, yet no partial list
        // comes back.
        assertNull(new CompoundSetIo().readCompounds(xml.replaceFirst("<uuid>[^<]*</uuid>", "<uuid>nonsense</uuid>")));
    }
}
