/*
 * Builds small nmrPipe files in a temporary folder, one complex FID and two real frequency-domain
 * spectra, and converts each through NmrConverter with one fixed set of conversion settings. Each
 * file is a 2048-byte header of floats filled by header(), followed by the float data the test
 * appends. The checks are that conversion reports no entries, names the right format, and carries
 * the header's frequency, size or acquisition date into the CNX spectrum. The JavaFX toolkit is
 * started once before the tests.
 */
package bratenia.ccma.nmrpipe;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** nmrPipe files (512-float header, then the data) that the test writes, converted to CNX spectra. */
class NmrPipeConversionTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        // Platform.startup may run only once per JVM and throws IllegalStateException after that,
        // so a class that runs after another test class in the same JVM lands in the catch.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    private static ConversionSettings settings() {
        // Complex CSI, 1 mM, pH 7 and no baseline correction; the raw HashMaps passed are empty.
        return new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0), new PH(7.0), 0.1, -1, false,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.0,
                false, new HashMap());
    }

    /** Header words: magic, byte-order check, one dimension, FTFLAG, AQSIGN 16, point count, width, frequency. */
    private static ByteBuffer header(int ftFlag, int points, int dataBytes) {
        // 512 header floats of 4 bytes make 2048 bytes; ByteBuffer's default order is big-endian,
        // so the file holds big-endian floats.
        final ByteBuffer buf = ByteBuffer.allocate(2048 + dataBytes);
        // The absolute putFloat takes a byte offset, hence 4 times the word index; absolute puts
        // leave the position at 0.
        buf.putFloat(4 * 1, 4.0086362E09F).putFloat(4 * 2, 2.345F).putFloat(4 * 9, 1).putFloat(4 * 220, ftFlag)
                .putFloat(4 * 64, 16).putFloat(4 * 99, points).putFloat(4 * 100, 12000).putFloat(4 * 119, 600.13F)
                .putFloat(4 * 418, -1).putFloat(4 * 157, 25);
        // The caller's relative puts start here, right after the header, so the data follows it
        // without a gap.
        buf.position(2048);
        return buf;
    }

    @Test
    void fidConvertsToCnx() throws IOException {
        final int n = 1000;
        // n real floats then n imaginary floats make 8 bytes per complex point, so 1000 points
        // need 8000 data bytes.
        final ByteBuffer buf = header(0, n, n * 8);
        for (int i = 0; i < n; i++) {
            // A decaying oscillation: amplitude 1e5 at i = 0 and about 1e5/e at i = 200, with the
            // sine block below as its imaginary part, so the FID holds one complex line.
            buf.putFloat((float) (1e5 * Math.exp(-i / 200.0) * Math.cos(i * 0.3)));
        }
        for (int i = 0; i < n; i++) {
            buf.putFloat((float) (1e5 * Math.exp(-i / 200.0) * Math.sin(i * 0.3)));
        }
        final Path fid = dir.resolve("test.fid");
        Files.write(fid, buf.array());

        final ConversionResult result = NmrConverter.convert(fid, settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.NMRPIPE_FID, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-3);
        // Only a lower bound is checked: the 1000 points written must come out as at least 1024
        // frequency points.
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= 1024);
    }

    @Test
    void ft2ConvertsToCnx() throws IOException {
        final int n = 1024;
        // FTFLAG 1 and a single real block of n floats, 4 bytes per point.
        final ByteBuffer buf = header(1, n, n * 4);
        for (int i = 0; i < n; i++) {
            // A Lorentzian centred on point 512 with a half width of 3 points: 1e5 at i = 512, and
            // 5e4 at i = 515, where d = 1.
            final double d = (i - n / 2) / 3.0;
            buf.putFloat((float) (1e5 / (1 + d * d)));
        }
        final Path ft2 = dir.resolve("test.ft2");
        Files.write(ft2, buf.array());

        final ConversionResult result = NmrConverter.convert(ft2, settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.NMRPIPE_FT2, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(n, result.getCnxFile().getSpectrum().getFreqDomainSize());
    }

    @Test
    void theAcquisitionDateIsTheSameEachTimeTheFileIsRead() throws IOException {
        final int n = 1024;
        final ByteBuffer buf = header(1, n, n * 4);
        // acquired 14 March 2021, 10:30:05
        buf.putFloat(4 * 294, 3).putFloat(4 * 295, 14).putFloat(4 * 296, 2021)
                .putFloat(4 * 283, 10).putFloat(4 * 284, 30).putFloat(4 * 285, 5);
        for (int i = 0; i < n; i++) {
            final double d = (i - n / 2) / 3.0;
            buf.putFloat((float) (1e5 / (1 + d * d)));
        }
        final Path ft2 = dir.resolve("dated.ft2");
        Files.write(ft2, buf.array());

        final long first = NmrConverter.convert(ft2, settings()).getCnxFile().getSpectrum().getAcquisitionDate();
        assertTrue(first > 0);
        // Two separate conversions of the same file must give the same positive timestamp, so the
        // date may depend only on the header words set above.
        assertEquals(first, NmrConverter.convert(ft2, settings()).getCnxFile().getSpectrum().getAcquisitionDate());
    }
}
