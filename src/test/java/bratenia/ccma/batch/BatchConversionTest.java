/*
 * Converts two JCAMP files of one name, a/spec.jdx and b/spec.jdx, each with NmrConverter. Each
 * result is written where a DistinctNameMapper built from both sources points, and both CNX files
 * are then read back. writeJcamp produces the input: a 1024-point spectrum with one Lorentzian
 * line at its middle. The last check maps a source with SameDirectoryMapper.
 */
package bratenia.ccma.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.processing.conversion.OutputStatus;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch conversion: JCAMP files of one name in two folders become two distinct CNX files in the output folder. */
class BatchConversionTest {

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

    private static Path writeJcamp(final Path file) throws IOException {
        final int n = 1024;
        // X runs from 6000 Hz down in steps of 12000/1024 = 11.71875 Hz, so LASTX is 6000 -
        // 11.71875 × 1023 = -5988.28125.
        final StringBuilder text = new StringBuilder("##TITLE=test\n##JCAMP-DX=5.01\n##DATA TYPE=NMR SPECTRUM\n"
                + "##.OBSERVE FREQUENCY=600.0\n##XUNITS=HZ\n##YUNITS=ARBITRARY UNITS\n##FIRSTX=6000\n##LASTX="
                + (6000.0 - 12000.0 * (n - 1) / n) + "\n##NPOINTS=" + n + "\n##XFACTOR=1\n##YFACTOR=1\n##XYDATA=(X++(Y..Y))\n");
        // Each line holds the X of its first point followed by eight Y values, as the (X++(Y..Y))
        // form asks; 1024 is a multiple of 8, so no line is short.
        for (int i = 0; i < n; i += 8) {
            text.append(6000.0 - 12000.0 * i / n);
            for (int j = i; j < i + 8; j++) {
                // Integer division keeps n / 2 at 512; the line peaks there at 100000, with a
                // half-width of 3 points.
                final double d = (j - n / 2) / 3.0;
                text.append(' ').append(Math.round(100000 / (1 + d * d)));
            }
            text.append('\n');
        }
        // The folders a and b must exist before the write.
        Files.createDirectories(file.getParent());
        Files.write(file, text.append("##END=\n").toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    void sameNamedSourcesConvertToDistinctCnxFiles() throws IOException {
        final Path a = writeJcamp(dir.resolve("a/spec.jdx"));
        final Path b = writeJcamp(dir.resolve("b/spec.jdx"));
        final Path out = Files.createDirectories(dir.resolve("out"));
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());

        final BatchConvertAction.PathMapper mapper = new BatchConvertAction.DistinctNameMapper(List.of(a, b), out);
        for (Path src : List.of(a, b)) {
            final ConversionResult result = NmrConverter.convert(src, settings);
            assertTrue(OutputStatus.isWritten(result.getEntries()), result.getEntries()::toString);
            // writeCnx returns whether the file was written to the mapped path.
            assertTrue(CnxFileIo.writeCnx(mapper.map(src), result.getCnxFile()));
        }

        // The parent folder's name is put before the file name, so the two sources do not collide.
        assertEquals(out.resolve("a_spec.cnx"), mapper.map(a));
        assertEquals(out.resolve("b_spec.cnx"), mapper.map(b));
        for (Path cnx : List.of(mapper.map(a), mapper.map(b))) {
            final CnxFile back = CnxFileIo.readCnx(cnx);
            assertNotNull(back, cnx::toString);
            assertTrue(back.getSpectrum().getFreqDomainSize() >= 1024);
        }
        // next to the source, the CNX file keeps the source's name
        assertEquals(dir.resolve("a/spec.cnx"), new BatchConvertAction.SameDirectoryMapper().map(a));
    }
}
