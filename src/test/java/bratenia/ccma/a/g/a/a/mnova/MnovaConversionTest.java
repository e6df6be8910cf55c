/*
 * Builds a minimal .mnova document in memory and runs it through the full NmrConverter path.
 * Big-endian header fields lead from the file header to one page, then one spectra-list item, then
 * one spectrum block, which is followed by little-endian float data. The JavaFX toolkit is started
 * once per class before any conversion. The test passes when the converter reports no entries,
 * tags the result as MNOVA, and carries the magnet frequency and point count written into the
 * block header.
 */
package bratenia.ccma.a.g.a.a.mnova;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** An .mnova document with one uncompressed 1-D frequency-domain spectrum (the layout of {@link MnovaParserTest}), converted to CNX. */
class MnovaConversionTest {

    /**
     * Platform.startup throws IllegalStateException when the toolkit already runs in this JVM, so
     * the catch lets several test classes share one toolkit.
     */
    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void spectrumConvertsToCnx(@TempDir Path dir) throws Exception {
        final int n = 1024;
        // The header fields end at byte 92, so the first 100 bytes hold them and the 4 * n bytes
        // after hold n floats.
        final ByteBuffer b = ByteBuffer.allocate(100 + 4 * n);
        b.putInt(1).putInt(1).putLong(16);                  // version, 1 page at 16
        b.putInt(16, 1).putLong(20, 28);                    // page: 1 item at 28
        b.putInt(28, MnovaParser.SPECTRA_LIST_ITEM).putInt(32, 12);
        b.putInt(36, 1).putLong(40, 48);                    // list: 1 spectrum at 48
        b.position(48);
        b.put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 0).putInt(1); // little-endian, uncompressed, real, frequency, 1-D
        b.putDouble(600.13).putDouble(12000.0).putFloat(-6000f).putInt(n);
        // The data size is 4 * n bytes for n four-byte floats, and the data starts at byte 100,
        // where the loop below writes.
        b.putInt(4 * n).putLong(100);
        b.position(100);
        // Only the samples follow the little-endian flag set in the block header; every header
        // field above was written in the buffer's default big-endian order.
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            // A Lorentzian line at point n / 2 = 512 that is three points wide at half height: i =
            // 512 gives 1e5, and i = 515 gives d = 1 and 5e4.
            final double d = (i - n / 2) / 3.0;
            b.putFloat((float) (1e5 / (1 + d * d)));
        }
        final Path file = dir.resolve("doc.mnova");
        Files.write(file, b.array());
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());

        final ConversionResult result = NmrConverter.convert(file, settings);
        // An empty entry list means the conversion raised nothing; if it did, the supplier prints
        // the entries.
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.MNOVA, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
        assertEquals(n, result.getCnxFile().getSpectrum().getFreqDomainSize());
    }
}
