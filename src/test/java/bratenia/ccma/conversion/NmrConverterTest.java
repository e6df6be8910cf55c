/*
 * Writes small vendor inputs into a temporary folder: a JCAMP-DX text file, and Bruker fid files
 * each with an acqus parameter file. Each input is converted with NmrConverter.convert, and the
 * ConversionResult is checked: its entries list the recorded failures and its CnxFile holds the
 * spectrum. Some cases also write the CNX with CnxFileIo and read it back. Every test builds its
 * input from scratch, and settings supplies the shared conversion settings.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.processing.conversion.OutputStatus;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Vendor files the test writes, converted through NmrConverter into CNX files. */
class NmrConverterTest {

    /**
     * JUnit injects a new temporary directory for each test, so tests can all use the names fid
     * and acqus without clashing.
     */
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

    /**
     * In argument order: reference COMPLEX_CSI, concentration 1.0, pH 7.0 with uncertainty 0.1,
     * zero-fill target −1, no phase correction, no baseline correction, shim width −1.0, line
     * broadening 0.0, water deletion off, no extras.
     */
    private static ConversionSettings settings() {
        return new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0), new PH(7.0), 0.1, -1, false,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.0,
                false, new HashMap());
    }

    @Test
    void jcampSpectrumConvertsToCnxAndReadsBack() throws IOException {
        // 1024 points starting at 6000 Hz across 12000 Hz: LASTX = 6000 − 12000·1023/1024 ≈
        // −5988.28, so neighbouring points are 12000/1024 ≈ 11.72 Hz apart.
        final int n = 1024;
        final StringBuilder text = new StringBuilder("##TITLE=test\n##JCAMP-DX=5.01\n##DATA TYPE=NMR SPECTRUM\n"
                + "##.OBSERVE FREQUENCY=600.0\n##XUNITS=HZ\n##YUNITS=ARBITRARY UNITS\n##FIRSTX=6000\n##LASTX="
                + (6000.0 - 12000.0 * (n - 1) / n) + "\n##NPOINTS=" + n + "\n##XFACTOR=1\n##YFACTOR=1\n"
                + "##XYDATA=(X++(Y..Y))\n");
        // Each data line starts with the X of its first point and holds 8 Y values, the
        // (X++(Y..Y)) form the header declares; 1024 is a multiple of 8, so no line is short.
        for (int i = 0; i < n; i += 8) {
            text.append(6000.0 - 12000.0 * i / n);
            for (int j = i; j < i + 8; j++) {
                // A Lorentzian of height 100000 centered at point n/2 = 512 with half width 3
                // points: at j = 515, d = 1 and the value is 50000.
                final double d = (j - n / 2) / 3.0;
                text.append(' ').append(Math.round(100000 / (1 + d * d)));
            }
            text.append('\n');
        }
        text.append("##END=\n");
        final Path jdx = dir.resolve("spec.jdx");
        Files.write(jdx, text.toString().getBytes(StandardCharsets.US_ASCII));

        final ConversionResult result = NmrConverter.convert(jdx, settings());
        // An empty entry list means no failure was recorded; the entries are printed only if the
        // assertion fails.
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        final CnxFile cnx = result.getCnxFile();
        assertNotNull(cnx);
        assertEquals(ConversionFormat.JCAMP, cnx.getDetails().getNMRFiletype());

        cnx.getSpectrum().setPh(PH.UNKNOWN); // as the converter leaves a spectrum whose pH it could not find
        final Path out = dir.resolve("spec.cnx");
        assertTrue(CnxFileIo.writeCnx(out, cnx));
        final CnxFile back = CnxFileIo.readCnx(out);
        assertNotNull(back);
        // After the round trip the details must compare equal, and the UNKNOWN pH must be stored
        // and read back as UNKNOWN rather than as a number.
        assertEquals(cnx.getDetails(), back.getDetails());
        assertEquals(PH.UNKNOWN, back.getSpectrum().getPh());
        assertEquals(cnx.getSpectrum().getFreqDomainSize(), back.getSpectrum().getFreqDomainSize());
    }

    @Test
    void brukerFidConvertsToCnx() throws IOException {
        // td counts 32-bit integers in the file: the loop writes td/2 = 1024 cosine and sine pairs
        // at 4 bytes each, td·4 = 8192 bytes in total.
        final int td = 2048;
        final Path fid = dir.resolve("fid");
        // Little-endian order, matching the BYTORDA 0 that acqus declares.
        final ByteBuffer buf = ByteBuffer.allocate(td * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < td / 2; i++) {
            // A decaying oscillation with amplitude 100000·e^(−i/200) whose phase advances 0.3 rad
            // per point; the cast truncates each value to an int.
            final double decay = 100000 * Math.exp(-i / 200.0);
            buf.putInt((int) (decay * Math.cos(i * 0.3)));
            buf.putInt((int) (decay * Math.sin(i * 0.3)));
        }
        Files.write(fid, buf.array());
        // The acqus file gives the parameters read alongside the fid, and its TD equals the number
        // of integers written above.
        Files.write(dir.resolve("acqus"), ("##TITLE= Parameter file\n##$AQ_mod= 3\n##$TD= " + td + "\n##$SW_h= 12000\n"
                + "##$SFO1= 600.13\n##$DTYPA= 0\n##$BYTORDA= 0\n##$NS= 16\n##$DATE= 1500000000\n##$PULPROG= <zg>\n"
                + "##$DSPFVS= 20\n##$DECIM= 16\n##$GRPDLY= 67.98\n##END=\n").getBytes(StandardCharsets.US_ASCII));

        final ConversionResult result = NmrConverter.convert(fid, settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        assertEquals(ConversionFormat.BRUKER_FID, result.getCnxFile().getDetails().getNMRFiletype());
        // The frequency domain has at least as many points as the 1024 pairs written.
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= td / 2);
    }

    @Test
    void truncatedBrukerFidIsZeroFilled() throws IOException {
        // an aborted acquisition: acqus counts 4096 values, the fid holds 2048
        final Path fid = dir.resolve("fid");
        final ByteBuffer buf = ByteBuffer.allocate(2048 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1024; i++) {
            buf.putInt((int) (100000 * Math.exp(-i / 200.0) * Math.cos(i * 0.3)));
            buf.putInt((int) (100000 * Math.exp(-i / 200.0) * Math.sin(i * 0.3)));
        }
        Files.write(fid, buf.array());
        Files.write(dir.resolve("acqus"), ("##TITLE= Parameter file\n##$AQ_mod= 3\n##$TD= 4096\n##$SW_h= 12000\n"
                + "##$SFO1= 600.13\n##$DTYPA= 0\n##$BYTORDA= 0\n##END=\n").getBytes(StandardCharsets.US_ASCII));

        // Although the fid holds half of what TD declares, no failure entry is recorded.
        final ConversionResult result = NmrConverter.convert(fid, settings());
        assertTrue(result.getEntries().isEmpty(), () -> result.getEntries().toString());
        // The spectrum still has at least as many points as the 2048 integers the fid actually
        // holds.
        assertTrue(result.getCnxFile().getSpectrum().getFreqDomainSize() >= 2048);
    }

    @Test
    void spectrumWithoutCsiConvertsAndReadsBack() throws IOException {
        // as the options view builds them with "CSI present" off: no CSI, its concentration not applicable, pH auto
        final ConversionSettings none = new ConversionSettings(CsiReferenceTypes.NONE, CsiReferenceTypes.NOT_APPLICABLE, null,
                0.5, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()),
                -1.0, 0.0, false, new HashMap());
        // acqus TD 4096 here matches the 2048 pairs written, 4096 integers.
        final Path fid = dir.resolve("fid");
        final ByteBuffer buf = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2048; i++) {
            buf.putInt((int) (100000 * Math.exp(-i / 200.0) * Math.cos(i * 0.3)));
            buf.putInt((int) (100000 * Math.exp(-i / 200.0) * Math.sin(i * 0.3)));
        }
        Files.write(fid, buf.array());
        Files.write(dir.resolve("acqus"), ("##TITLE= Parameter file\n##$AQ_mod= 3\n##$TD= 4096\n##$SW_h= 12000\n"
                + "##$SFO1= 600.13\n##$DTYPA= 0\n##$BYTORDA= 0\n##END=\n").getBytes(StandardCharsets.US_ASCII));

        final ConversionResult result = NmrConverter.convert(fid, none);
        // the CSI and pH steps fail, which is noted but does not stop the conversion
        assertTrue(result.getEntries().contains(ConversionFailure.AUTO_CSI_FAILED), () -> result.getEntries().toString());
        // isWritten is still true despite the AUTO_CSI_FAILED entry, so that failure does not stop
        // output; the CNX then writes and reads back.
        assertTrue(OutputStatus.isWritten(result.getEntries()));
        final Path out = dir.resolve("none.cnx");
        assertTrue(CnxFileIo.writeCnx(out, result.getCnxFile()));
        assertNotNull(CnxFileIo.readCnx(out));
    }

    @Test
    void unreadableSourceGivesFatalFailureAndNoCnx() throws IOException {
        // Text that no supported format reads.
        final Path txt = dir.resolve("notes.txt");
        Files.write(txt, "not an NMR file".getBytes(StandardCharsets.US_ASCII));

        final ConversionResult result = NmrConverter.convert(txt, settings());
        // A fatal failure leaves no CnxFile and makes isWritten false, unlike the CSI failure in
        // the test above.
        assertNull(result.getCnxFile());
        assertTrue(result.getEntries().contains(ConversionFailure.UNEXPECTED_FAILURE));
        assertFalse(OutputStatus.isWritten(result.getEntries()));
    }
}
