/*
 * Writes bins with BinFiles.writeBinFile and reads them back with readBinFile, checking names and
 * bounds, including bounds of 1000 and more. It also checks how readBinFile treats a header, a
 * comment and a line whose bound is not a number.
 */
package bratenia.ccma.binning.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.binning2.Bin;
import bratenia.utils.range.Range;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bin definition file of spectral binning: lines "name min max", "//" comments. */
class BinFilesTest {

    @TempDir
    Path dir;

    @Test
    void writtenBinsReadBack() throws Exception {
        final Path file = dir.resolve("bins.txt");
        final List<Bin> bins = List.of(new Bin("Bin A", new Range(0.5, 1.0)), new Bin("lactate", new Range(1.3, 1.35)));
        // writeBinFile returns true when the file is written; both trailing arguments are null
        // here and in every read.
        assertTrue(BinFiles.writeBinFile(file, bins, null, null));
        final List<Bin> read = BinFiles.readBinFile(file, null, null);
        assertEquals(2, read.size());
        assertEquals("Bin A", read.get(0).getName());
        assertEquals(0.5, read.get(0).getRange().getMin(), 1e-9);
        assertEquals(1.35, read.get(1).getRange().getMax(), 1e-9);
    }

    @Test
    void boundsOfAThousandOrMoreReadBack() throws Exception {
        final Path file = dir.resolve("bins.txt");
        // Bounds past 999 must come back exact, to within 1e-9.
        final List<Bin> bins = List.of(new Bin("A", new Range(999.5, 1000.5)), new Bin("B", new Range(1000.5, 1200.25)));
        assertTrue(BinFiles.writeBinFile(file, bins, null, null));
        final List<Bin> read = BinFiles.readBinFile(file, null, null);
        assertEquals(2, read.size());
        assertEquals(1000.5, read.get(0).getRange().getMax(), 1e-9);
        assertEquals(1200.25, read.get(1).getRange().getMax(), 1e-9);
    }

    @Test
    void headerLineIsSkippedButALaterBadLineFailsTheRead() throws Exception {
        final Path file = dir.resolve("bins.txt");
        // The header and the // line are skipped, leaving one bin.
        Files.writeString(file, "name min max\n// comment\nA 1.0 2.0\n", StandardCharsets.UTF_8);
        assertEquals(1, BinFiles.readBinFile(file, null, null).size());
        // The second line's x is no number, so the read returns null for the whole file rather
        // than one bin.
        Files.writeString(file, "A 1.0 2.0\nB x 3.0\n", StandardCharsets.UTF_8);
        assertNull(BinFiles.readBinFile(file, null, null));
    }
}
