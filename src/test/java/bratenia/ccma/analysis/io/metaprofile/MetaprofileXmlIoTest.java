/*
 * Fills a ChannelMap with one compound's concentration, fit style and a cluster value, then writes
 * it with MetaprofileXmlIo. It reads the map back from the bytes and checks each value under the
 * same keys. The JavaFX toolkit is started first, as in the other CNX tests.
 */
package bratenia.ccma.analysis.io.metaprofile;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.export.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The metaprofile part of a CNX file (bratenia:oddjob:metaprofile:2): concentrations, fit styles and transforms written and read back. */
class MetaprofileXmlIoTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void metaprofileReadsBack() throws Exception {
        final CompoundKey alanine = new CompoundKey(UUID.randomUUID(), 7L, "Alanine");
        final ChannelMap map = new ChannelMap();
        map.putConcentration(alanine, Concentration.of(2.5));
        map.setFitStyle(alanine, AnalysisMethod.PEAK_BASED);
        // Two types share the name Cluster: the imported ref.Cluster keys the compound and cluster
        // index 1, and the fully qualified values.Cluster holds the value 0.01.
        map.putCluster(new Cluster(alanine, 1), bratenia.ccma.core.values.Cluster.of(0.01));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is closed before the bytes are read, so all output is flushed.
        try (XmlWriter writer = XmlWriter.create(out)) {
            // write reports success by returning true.
            assertTrue(new MetaprofileXmlIo().write(map, writer));
        }

        // read returns a broader type, which is cast back to ChannelMap.
        final ChannelMap read = (ChannelMap) new MetaprofileXmlIo().read(new ByteArrayInputStream(out.toByteArray()));
        assertNotNull(read);
        assertEquals(2.5, read.getConcentration(alanine).getMillimolar(), 1e-9);
        assertEquals(AnalysisMethod.PEAK_BASED, read.getFitStyle(alanine));
        // The value is looked up with a new but equal Cluster key.
        assertEquals(0.01, read.getCluster(new Cluster(alanine, 1)).getValue(), 1e-9);
    }
}
