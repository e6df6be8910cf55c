/*
 * Writes a synthetic JEOL file, a big-endian header followed by a little-endian parameter section,
 * and checks what JeolFileReader reads from it. The checks cover byte order, dimensionality, data
 * type, axis fields, counts, frequency, date and two named parameters. writeFile is shared with
 * JeolConversionTest, which appends sample data after it. A file with another identifier must give
 * no header at all.
 */
package bratenia.ccma.a.g.a.a.jeol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeolFileReaderTest {

    /** A 1D complex FID header (big-endian) followed by a little-endian parameter section. */
    static Path writeFile(Path dir, String identifier) throws Exception {
        // One buffer holds the header and, from JeolHeader.SIZE on, the parameter section: a
        // 16-byte head plus two 64-byte records.
        final ByteBuffer b = ByteBuffer.allocate(JeolHeader.SIZE + 16 + 2 * 64).order(ByteOrder.BIG_ENDIAN);
        // The identifier comes first; readHeader tells a JEOL file from another by it, as
        // otherFilesHaveNoHeader shows.
        b.put(identifier.getBytes(StandardCharsets.US_ASCII));
        b.put(8, (byte) 1);                 // little-endian data and parameters
        b.put(12, (byte) 1);                // one dimension
        b.put(13, (byte) 0x80);             // first axis present
        b.put(14, (byte) 0x01);             // 64-bit data, one-dimensional
        b.put(16, (byte) 1);                // axis order
        b.put(24, (byte) 3);                // complex axis
        b.put(32, (byte) 0).put(33, (byte) 28);   // seconds
        // These are the values the test expects back: 16384 points, last point 16383, 1.25 and
        // 600.17.
        b.putInt(176, 16384);
        b.putInt(208, 0).putInt(240, 16383);
        b.putDouble(272, 0.0).putDouble(336, 1.25);
        b.putInt(400, (33 << 25) | (4 << 21) | (15 << 16) | 32768);    // 2023-04-15, about noon
        b.putDouble(1064, 600.17);
        // The parameter section starts at JeolHeader.SIZE and runs 16 + 128 = 144 bytes; the int
        // at 1284 equals the end of the file as written, where JeolConversionTest appends its
        // data.
        b.putInt(1212, JeolHeader.SIZE).putInt(1216, 16 + 2 * 64);
        b.putInt(1284, JeolHeader.SIZE + 16 + 2 * 64);

        // Each 64-byte record has its value written at byte 16 and its name from byte 36; the int
        // at byte 32 is 1 beside the integer value and 0 beside the text.
        final ByteBuffer p = ByteBuffer.allocate(16 + 2 * 64).order(ByteOrder.LITTLE_ENDIAN);
        p.putInt(0, 64).putInt(4, 0).putInt(8, 1);
        p.putInt(16 + 32, 1).putInt(16 + 16, 64);                       // SCANS = 64 (integer)
        p.put(16 + 36, "SCANS".getBytes(StandardCharsets.US_ASCII));
        p.putInt(64 + 16 + 32, 0);                                      // EXPERIMENT = proton.jxp
        // Text values are written by moving the position and using a relative put; the absolute
        // puts above leave the position unchanged.
        p.position(64 + 16 + 16);
        p.put("proton.jxp".getBytes(StandardCharsets.US_ASCII));
        p.position(64 + 16 + 36);
        p.put("EXPERIMENT".getBytes(StandardCharsets.US_ASCII));
        // The finished section is copied in right after the header.
        b.position(JeolHeader.SIZE);
        b.put(p.array());

        final Path file = dir.resolve("test.jdf");
        Files.write(file, b.array());
        return file;
    }

    @Test
    void readsHeaderAndParameters(@TempDir Path dir) throws Exception {
        // Reading goes through one open channel: the header first, then the parameter block found
        // through it, then each parameter by index.
        try (FileChannel ch = FileChannel.open(writeFile(dir, JeolHeader.IDENTIFIER))) {
            final JeolFileReader reader = new JeolFileReader();
            final JeolHeader h = reader.readHeader(ch);
            assertTrue(h.isValid());
            assertEquals(ByteOrder.LITTLE_ENDIAN, h.getByteOrder());
            assertEquals(JeolDimensionality.ONE_D, h.getDimensionality());
            assertEquals(JeolDataType.BIT64, h.getDataType());
            assertTrue(h.isAxisActive(7));
            assertEquals(1, h.getAxisIndices()[0]);
            assertEquals(JeolAxisType.COMPLEX, h.getAxisType(0));
            assertEquals(28, h.getDimension(0).getCode());
            assertEquals(16384, h.getPointCount(0));
            assertEquals(16383, h.getLastPoint(0));
            assertEquals(1.25, h.getSweepLow(0));
            assertEquals(600.17, h.getObserveFrequency(0));
            final Calendar c = new GregorianCalendar();
            c.setTime(h.getDate());
            assertEquals(2023, c.get(Calendar.YEAR));
            assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
            assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
            assertEquals(12, c.get(Calendar.HOUR_OF_DAY));

            // Two parameters, read back by indices 0 and 1 in the order they were written.
            final JeolParamBlock block = reader.readParamBlock(ch, h);
            assertEquals(2, block.getParamCount());
            final JeolParameter scans = reader.readParameter(ch, h, block, 0);
            assertEquals("SCANS", scans.getName());
            // The integer value comes back boxed, hence the cast to int.
            assertEquals(64, (int) scans.getValue());
            final JeolParameter experiment = reader.readParameter(ch, h, block, 1);
            assertEquals("EXPERIMENT", experiment.getName());
            assertEquals("proton.jxp", experiment.getValue());
        }
    }

    @Test
    void otherFilesHaveNoHeader(@TempDir Path dir) throws Exception {
        try (FileChannel ch = FileChannel.open(writeFile(dir, "NOT.JEOL"))) {
            // The same layout under another identifier: readHeader returns null rather than
            // throwing.
            assertNull(new JeolFileReader().readHeader(ch));
        }
    }
}
