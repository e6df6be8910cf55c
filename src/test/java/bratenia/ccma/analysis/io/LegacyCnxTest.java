/*
 * Writes a legacy CNX archive by hand and reads it with CnxFileIo.readCnx. The archive is a zip
 * passed through XorOutputStream, holding version, log and statistics entries plus one analysis
 * folder. The analysis ties a compound, by its numeric ID, to a concentration and a cluster
 * transform. The test checks that the reader maps these onto a CompoundKey and Cluster in the
 * metaprofile, along with the file version, the source type and the magnet frequency.
 */
package bratenia.ccma.analysis.io;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.utils.export.XorOutputStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A legacy CNX archive (spectrum.stat, version.xml, spectrum.log and an analysis) that the test writes, read as a CNX file. */
class LegacyCnxTest {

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

    @Test
    void legacyArchiveReadsWithItsAnalysis() throws Exception {
        final int n = 512;
        // 512 complex points, each two 8-byte doubles, written big-endian, the ByteBuffer default.
        final ByteBuffer fid = ByteBuffer.allocate(16 * n);
        for (int i = 0; i < n; i++) {
            fid.putDouble(1e5 * Math.exp(-i / 100.0) * Math.cos(i * 0.3)).putDouble(1e5 * Math.exp(-i / 100.0) * Math.sin(i * 0.3));
        }
        // The UUID is random on each run, so the lookups below can succeed only through the UUID
        // the archive carried.
        final UUID alanine = UUID.randomUUID();
        final Map<String, String> entries = new LinkedHashMap<>();
        // The test expects the reader to report fileVersion 1.7 as version 7 and fidSourceID 1 as
        // a Bruker fid.
        entries.put("version.xml", "<cmxfile fileVersion=\"1.7\" fileCreator=\"test\" creationDate=\"1500000000000\" fidSourceID=\"1\"/>");
        entries.put("spectrum.log", "converted");
        // Key=value lines, with the fid given as Base64 of the raw double bytes.
        entries.put("spectrum.stat", "spectralWidth=12000\nmagnetFrequency=600.13\nfreqDomainSize=1024\nfid="
                + Base64.getEncoder().encodeToString(fid.array()) + "\n");
        entries.put("analysis-0/compoundDB.xml", "<library><analyte id=\"5\" uuid=\"" + alanine
                + "\" lastSaveDateMs=\"1\" name=\"Alanine\"><cluster id=\"3\"/></analyte></library>");
        // Both the concentration and the transform point at the analyte through uniqueID 5, and
        // the transform also points at its cluster 3.
        entries.put("analysis-0/concentrations.xml", "<concentrations><compound uniqueID=\"5\" concentration=\"2.5\"/></concentrations>");
        entries.put("analysis-0/transforms.xml", "<transforms><transform uniqueID=\"5\" clusterID=\"3\" amount=\"0.01\"/></transforms>");
        final Path file = dir.resolve("old.cnx");
        // Resources close in reverse order, so the zip writes its end records before the
        // underlying streams close, all before the read below.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(new XorOutputStream(out))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }

        final CnxFile cnx = CnxFileIo.readCnx(file);
        assertNotNull(cnx, "the legacy archive reads");
        assertEquals(7, cnx.getDetails().getVersion());
        assertEquals(ConversionFormat.BRUKER_FID, cnx.getDetails().getNMRFiletype());
        assertEquals(600.13, cnx.getSpectrum().getMagnetFreq(), 1e-9);
        // The key uses ccid 1 together with the analyte's UUID and name, although the analyte in
        // the archive names no ccid.
        final CompoundKey key = new CompoundKey(alanine, 1L, "Alanine");
        assertEquals(2.5, cnx.getMetaprofile().getConcentration(key).getMillimolar(), 1e-9);
        // The test expects transform cluster 3 to be found as index 0 of the key, the analyte's
        // first and only cluster.
        assertEquals(0.01, cnx.getMetaprofile().getCluster(new Cluster(key, 0)).getValue(), 1e-9);
    }
}
