/*
 * Writes a JCAMP-DX FID of three decaying lines, converts it with NmrConverter and a null pH, then
 * checks the pH stored on the converted spectrum. The conversion's entries are shown if the check
 * fails.
 */
package bratenia.ccma.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.processor.ProcessorJobsTest;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhFinderTest {

    @TempDir
    Path dir;

    /**
     * A JCAMP-DX FID at 600.13 MHz of DSS at 0 ppm and imidazole at 8.0 and 7.2 ppm, converted with the pH left
     * to be found: imidazole's two shifts give pH 7.52.
     */
    @Test
    void theConversionFindsThePhOfTheImidazolePeaks() throws Exception {
        TestProfile.start(); // the preferences the finder reads
        final int n = 16384;
        final double[][] lines = { { 0, 1 }, { 8.0, 0.3 }, { 7.2, 1 } }; // ppm, height
        final Path jdx = ProcessorJobsTest.jcampFid(dir.resolve("ph.jdx"), n, (i, imaginary) -> {
            // Samples at 12000 per second, a spectral width of 12000 Hz.
            final double t = i / 12000.0;
            double y = 0;
            for (final double[] line : lines) {
                // Offset from a 3000 Hz carrier: 8.0 ppm gives 4801.04 - 3000 = 1801.04 Hz.
                final double angle = 2 * Math.PI * (line[0] * 600.13 - 3000) * t;
                y += 1e5 * line[1] * Math.exp(-Math.PI * t) * (imaginary ? Math.sin(angle) : Math.cos(angle));
            }
            return y;
        });
        // The null pH leaves it to be found during the conversion.
        final ConversionResult result = NmrConverter.convert(jdx, new ConversionSettings(CsiReferenceTypes.TYPE_210,
                Concentration.of(1.0), null, 0.1, -1, false, new ConversionSettings.BaselineSettings(
                ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.0, false, new HashMap()));
        // The message supplier is only called if the check fails.
        assertEquals(7.52, result.getCnxFile().getSpectrum().getPh().getValue(), 0.01, result.getEntries()::toString);
    }
}
