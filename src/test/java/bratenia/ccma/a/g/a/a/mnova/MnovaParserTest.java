/*
 * Writes the same page, item and spectrum header chain as the conversion test and walks it with
 * MnovaParser's low-level readers. Each reader takes the header the previous one returned: the
 * file header, then page 0, item 0, the spectra list and spectrum 0. The first test checks every
 * block-header field against what was written. The second checks that a file shorter than a file
 * header fails with IOException.
 */
package bratenia.ccma.a.g.a.a.mnova;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MnovaParserTest {

    @Test
    void walksPagesItemsAndSpectra(@TempDir Path dir) throws Exception {
        // 200 bytes leave room for the 16 data bytes that the block header places at offset 100;
        // the data bytes stay zero because only the header is read.
        final ByteBuffer b = ByteBuffer.allocate(200);
        b.putInt(1).putInt(1).putLong(16);                  // version, 1 page at 16
        b.putInt(16, 1).putLong(20, 28);                    // page: 1 item at 28
        b.putInt(28, MnovaParser.SPECTRA_LIST_ITEM).putInt(32, 12);
        b.putInt(36, 1).putLong(40, 48);                    // list: 1 spectrum at 48
        b.position(48);
        // The flags match the conversion test: little-endian, uncompressed, real only, frequency
        // domain, then one dimension.
        b.put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 0).putInt(1);
        b.putDouble(400.13).putDouble(6000.0).putFloat(-2000f).putInt(4);
        b.putInt(16).putLong(100);
        final Path file = dir.resolve("doc.mnova");
        Files.write(file, b.array());

        try (FileChannel ch = FileChannel.open(file)) {
            final MnovaParser.FileHeader fh = MnovaParser.readFileHeader(ch);
            assertEquals(1, fh.pageCount);
            final MnovaParser.PageHeader ph = MnovaParser.readPageHeader(ch, fh, 0);
            final MnovaParser.ItemHeader ih = MnovaParser.readItemHeader(ch, ph, 0);
            assertEquals(MnovaParser.SPECTRA_LIST_ITEM, ih.type);
            final MnovaParser.SpectraList list = MnovaParser.readSpectraList(ch, ih);
            final MnovaParser.BlockHeader h = MnovaParser.readSpectrum(ch, list, 0).header;
            assertEquals(1, h.byteOrder);
            assertFalse(h.compressed);
            assertTrue(h.realOnly);
            assertEquals(0, h.domain);
            assertEquals(1, h.dimensionCount);
            // The only dimension written is read back at index 1 of dimensions.
            assertEquals(400.13, h.dimensions[1].observeFrequency);
            assertEquals(6000.0, h.dimensions[1].sweepWidth);
            assertEquals(-2000f, h.dimensions[1].reference);
            assertEquals(4, h.dimensions[1].pointCount);
            assertEquals(16, h.dataSize);
            assertEquals(100, h.dataOffset);
        }
    }

    @Test
    void truncatedDocumentsFail(@TempDir Path dir) throws Exception {
        // Version 1 and a page count of 3, then 4 zero bytes: 12 bytes in all, while a header
        // written as in the first test takes two ints and a long, 16 bytes.
        final ByteBuffer b = ByteBuffer.allocate(12).putInt(1).putInt(3);
        final Path file = dir.resolve("short.mnova");
        Files.write(file, b.array());
        try (FileChannel ch = FileChannel.open(file)) {
            assertThrows(IOException.class, () -> MnovaParser.readFileHeader(ch));
        }
    }
}
