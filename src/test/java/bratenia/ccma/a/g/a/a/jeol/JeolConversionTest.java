/*
 * Appends 16384 complex points to the header from JeolFileReaderTest.writeFile and converts the
 * resulting .jdf file to CNX. The conversion must report no entries and must give the JEOL FID
 * type, the header's 600.17 as magnet frequency and a spectral width derived from the header.
 */
package bratenia.ccma.a.g.a.a.jeol;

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
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A JEOL .jdf FID (the header of {@link JeolFileReaderTest}, then the reals and imaginaries) converted to CNX. */
class JeolConversionTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void fidConvertsToCnx(@TempDir Path dir) throws Exception {
        final int n = 16384;
        final Path jdf = JeolFileReaderTest.writeFile(dir, JeolHeader.IDENTIFIER);
        // All n real parts come first, then all n imaginary parts, each a little-endian double at
        // an absolute index: 2 * 8 * 16384 = 262144 bytes in all.
        final ByteBuffer data = ByteBuffer.allocate(2 * 8 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            // A decaying oscillation: amplitude 1e5 falling by a factor of e every 2000 points,
            // phase advancing 0.3 radian per point.
            data.putDouble(8 * i, 1e5 * Math.exp(-i / 2000.0) * Math.cos(i * 0.3));
            data.putDouble(8 * (n + i), 1e5 * Math.exp(-i / 2000.0) * Math.sin(i * 0.3));
        }
        // Appended, so the data begins right after the header and its parameter section.
        Files.write(jdf, data.array(), StandardOpenOption.APPEND);
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());

        final ConversionResult result = NmrConverter.convert(jdf, settings);
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.JEOL_FID, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.17, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
        // 16384 / 1.25 = 13107.2, built from the point count and the 1.25 that JeolFileReaderTest
        // reads back as the axis's sweep low.
        assertEquals(n / 1.25, result.getCnxFile().getSpectrum().getSpectralWidth(), 1e-6);
    }
}
