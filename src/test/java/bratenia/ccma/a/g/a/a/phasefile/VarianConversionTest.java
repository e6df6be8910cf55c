package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Agilent/Varian data (fid or phasefile beside a procpar) that the test writes, converted to CNX. */
class VarianConversionTest {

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

    private static ConversionSettings settings() {
        return new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0), new PH(7.0), 0.1, -1, false,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.0,
                false, new HashMap());
    }

    private static void procpar(Path folder) throws IOException {
        final StringBuilder text = new StringBuilder("array 4 2 1023 0 0 2 1 0 1 64\n1 \"\"\n0\n");
        for (String[] p : new String[][] { { "sfrq", "600.13" }, { "sw", "12000" }, { "nt", "16" }, { "seqfil", "\"s2pul\"" } }) {
            text.append(p[0]).append(" 1 1 1e9 -1e9 0 2 1 0 1 64\n1 ").append(p[1]).append("\n0\n");
        }
        Files.write(folder.resolve("procpar"), text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** One block of float values: file header (blocks, traces, np, bytes per value, ..., one block header), block header with its status. */
    private static byte[] block(double[] values, int status) {
        final ByteBuffer buf = ByteBuffer.allocate(60 + 4 * values.length);
        buf.putInt(0, 1).putInt(4, 1).putInt(8, values.length).putInt(12, 4).putInt(28, 1).putShort(34, (short) status);
        buf.position(60);
        for (double v : values) {
            buf.putFloat((float) v);
        }
        return buf.array();
    }

    @Test
    void fidConvertsToCnx() throws IOException {
        final int n = 1024;
        final double[] values = new double[2 * n];
        for (int i = 0; i < n; i++) {
            values[2 * i] = 1e5 * Math.exp(-i / 200.0) * Math.cos(i * 0.3);
            values[2 * i + 1] = 1e5 * Math.exp(-i / 200.0) * Math.sin(i * 0.3);
        }
        Files.write(dir.resolve("fid"), block(values, 1 | 8 | 16)); // data, float, complex
        procpar(dir);

        final ConversionResult result = NmrConverter.convert(dir.resolve("fid"), settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.AGILENT_FID, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(600.13, result.getCnxFile().getSpectrum().getMagnetFreq(), 1e-6);
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= n);
    }

    @Test
    void phaseFileConvertsToCnx() throws IOException {
        final int n = 1024;
        final double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            final double d = (i - n / 2) / 3.0;
            values[i] = 1e5 / (1 + d * d);
        }
        final Path data = Files.createDirectories(dir.resolve("datdir"));
        Files.write(data.resolve("phasefile"), block(values, 1 | 2 | 8)); // data, spectrum, float
        procpar(dir); // one folder up

        final ConversionResult result = NmrConverter.convert(data.resolve("phasefile"), settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.AGILENT_PHASEFILE, result.getCnxFile().getDetails().getNMRFiletype());
        assertEquals(n, result.getCnxFile().getSpectrum().getFreqDomainSize());
    }
}
