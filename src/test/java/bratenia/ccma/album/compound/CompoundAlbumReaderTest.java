/*
 * Writes a compound album in the multi-stream layout the reader expects, lists its pH snapshots
 * and extracts one as a Compound. It also checks that a file missing its last end marker still
 * loads, and that removing a peak from a snapshot unlinks its couplings. lactateAlbum builds the
 * stream texts and multiStream encodes them behind an index stream whose offsets must match where
 * each stream lands. lactateAlbum is public and static so other tests can reuse the same album.
 */
package bratenia.ccma.album.compound;

import bratenia.ccma.compound.Compound;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Album (.cca) import: a small album in the template layout, listed and one pH snapshot extracted. */
public class CompoundAlbumReaderTest {

    /**
     * A namespace attribute added to the template and snapshot root elements.
     */
    private static final String NS = " xmlns=\"bratenia:oddjob:album:2\"";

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

    /** The multi-stream layout the reader reads: an index stream at 0 (name and offset lines), each stream marked and shifted by its byte offset. */
    private static byte[] multiStream(Map<String, String> streams) {
        // The index records each stream's byte offset, but those offsets depend on the length of
        // the index itself. Each pass therefore lays out the file with the previous pass's index,
        // and the loop stops once the index rebuilt from the new offsets is unchanged.
        String index = "";
        byte[] out = null;
        for (int pass = 0; pass < 5; pass++) {
            final StringBuilder text = new StringBuilder();
            final Map<String, Integer> offsets = new LinkedHashMap<>();
            // Each char takes two bytes and each stream is wrapped in two marker chars, so the
            // first stream starts at 2 × (index length + 2); with the empty index of the first
            // pass that is byte 4.
            int pos = 2 * (index.length() + 2);
            for (Map.Entry<String, String> s : streams.entrySet()) {
                offsets.put(s.getKey(), pos);
                text.append('\u001c').append(s.getValue()).append('\u001e');
                pos += 2 * (s.getValue().length() + 2);
            }
            // The index begins with its own name and offset 0, then a name line and an offset line
            // for each stream, in map order.
            final StringBuilder next = new StringBuilder("--==index==--\n0\n");
            offsets.forEach((name, offset) -> next.append(name).append('\n').append(offset).append('\n'));
            final String all = '\u001c' + index + '\u001e' + text;
            final ByteBuffer buf = ByteBuffer.allocate(2 * all.length());
            for (int i = 0; i < all.length(); i++) {
                // Each char is shifted by a fixed amount plus twice its position, which is its
                // byte offset, so the same text encodes differently at each place.
                buf.putChar((char) (all.charAt(i) + 1337 + 2 * i));
            }
            out = buf.array();
            // Equality means the offsets in the written index are the ones the streams were
            // actually placed at.
            if (next.toString().equals(index)) {
                return out;
            }
            index = next.toString();
        }
        // If five passes bring no stable index, the build fails.
        throw new IllegalStateException("index does not settle");
    }

    /** Writes lactate.cca into the folder: a template at pH 7 and one snapshot (pH 6.5, id 3) of a doublet at 1.33 ppm; the Builder's import test reads it too. */
    /** @param morePhs the pHs of further snapshots, one each */
    public static Path lactateAlbum(final Path dir, final String... morePhs) throws java.io.IOException {
        // Insertion order fixes both the order of the streams in the file and the order of their
        // index lines.
        final Map<String, String> streams = new LinkedHashMap<>();
        streams.put("albumFormatVersion", "<albumVersion><formatVersion>5</formatVersion><softwareBuild>test</softwareBuild></albumVersion>");
        streams.put("albumProfile", "<albumProfile><name>Lactate</name><ccid>7</ccid><specFrequency>600</specFrequency><comment>album</comment></albumProfile>");
        streams.put("albumTemplate", "<templateData" + NS + "><pH>7</pH><concentration>1</concentration>"
            + "<cluster clusterID=\"0\"><protonNumber>3</protonNumber><clusterCenterPPM>1.31</clusterCenterPPM>"
            + "<heightAsPercentageOfDSS>0.5</heightAsPercentageOfDSS><widthAsPercentageOfDSS>1.1</widthAsPercentageOfDSS>"
            + "<clusterSplitting><split level=\"1\"><splittingFactor>2</splittingFactor><jcoupling>6</jcoupling></split></clusterSplitting></cluster></templateData>");
        // The snapshot names no splitting factor of its own, while the template's split has factor
        // 2 and a 6 Hz coupling; the snapshot moves the centre from 1.31 to 1.33 ppm.
        streams.put("3", "<pHData" + NS + " pHID=\"3\"><pH>6.5</pH><concentration>1</concentration>"
            + "<cluster clusterID=\"0\"><clusterCenterPPM>1.33</clusterCenterPPM>"
            + "<heightAsPercentageOfDSS>0.5</heightAsPercentageOfDSS><widthAsPercentageOfDSS>1.1</widthAsPercentageOfDSS>"
            + "<clusterSplitting><split level=\"1\"><jcoupling>6</jcoupling></split></clusterSplitting></cluster></pHData>");
        // Each further snapshot copies snapshot 3 with its quoted ID and its pH text replaced,
        // taking IDs from 4 upward.
        for (int i = 0; i < morePhs.length; i++)
            streams.put("" + (4 + i), streams.get("3").replace("\"3\"", "\"" + (4 + i) + "\"").replace("6.5", morePhs[i]));
        return Files.write(dir.resolve("lactate.cca"), multiStream(streams));
    }

    @Test
    void albumSnapshotImportsAsCompound() throws Exception {
        final Path album = lactateAlbum(dir);

        final List<?> summaries = CompoundAlbumReader.listSnapshotSummaries(album);
        assertNotNull(summaries, "the album loads");
        assertEquals(2, summaries.size());
        // The first entry is the snapshot ID 3, and the second is a summary that mentions its pH
        // of 6.5.
        assertEquals(3, summaries.get(0));
        assertTrue(summaries.get(1).toString().contains("6.5"), summaries.get(1).toString());

        final Compound compound = CompoundAlbumReader.extractSnapshot(album, 3, 600.0);
        assertNotNull(compound);
        assertEquals("Lactate", compound.getName());
        assertEquals(7L, compound.getCcid());
        assertEquals(6.5, compound.getPhRange().getLow().doubleValue(), 1e-9);
        assertEquals(1, compound.getClusterCount());
        assertEquals(2, compound.getPeakCount(0), "a doublet");
        // A 6 Hz coupling at 600 MHz is 6 / 600 = 0.01 ppm between the two peaks.
        assertEquals(0.01, Math.abs(compound.getValueExpression(0, 0).getValue() - compound.getValueExpression(0, 1).getValue()), 1e-6);
        // Each peak gets half of the cluster height of 0.5.
        assertEquals(0.25, compound.getAmplitude(0, 0).getValue(), 1e-9, "the cluster height split 1:1");
        assertEquals(0.25, compound.getAmplitude(0, 1).getValue(), 1e-9);
        // The peaks sit symmetrically about the snapshot centre of 1.33 ppm, not the template's
        // 1.31, so their sum is 2.66.
        assertEquals(2 * 1.33, compound.getValueExpression(0, 0).getValue() + compound.getValueExpression(0, 1).getValue(), 1e-6);
    }

    /** The last stream may end at the file end without its end marker: it ends there, with no stale page bytes read. */
    @Test
    void albumWithoutLastEndMarkerLoads() throws Exception {
        final Path album = lactateAlbum(dir);
        final byte[] bytes = Files.readAllBytes(album);
        // Dropping the last two bytes removes one char, the end marker of the last stream.
        Files.write(album, java.util.Arrays.copyOf(bytes, bytes.length - 2));

        final List<?> summaries = CompoundAlbumReader.listSnapshotSummaries(album);
        assertNotNull(summaries, "the album loads");
        // The snapshot stream, last in the file, still yields ID 3.
        assertEquals(3, summaries.get(0));
    }

    /** Removing a peak from a snapshot drops every coupling of its entries, the first one included. */
    @Test
    void removedPeakLeavesNoCoupling() {
        final Profile profile = new Profile();
        final PHSnapShot snap = new PHSnapShot(profile, profile.getTemplate());
        // The template gets a second cluster with ID 1, matching peak b below.
        final TemplateClusterSnapshot other = new TemplateClusterSnapshot(profile.getTemplate());
        other.setClusterID(1);
        profile.getTemplate().addSpin(other);
        final SpinCluster a = new SpinCluster(snap);
        final SpinCluster b = new SpinCluster(snap);
        b.setClusterID(1);
        assertTrue(snap.addPeak(a) && snap.addPeak(b));
        // Couples the first entries of the two peaks, which is the case the removal must also
        // clear.
        snap.addCoupling(a.getEntry(0), b.getEntry(0));

        assertTrue(snap.removePeak(a));
        // Once a is removed, b's entry must have no partner left.
        assertNull(snap.getCoupling(b.getEntry(0)), "the partner is unlinked");
    }
}
