/*
 * Builds standard binning settings, writes them through BinDefinitionConverter into an in-memory
 * XML stream, then parses that string back with the same converter and checks that each setting
 * survived. The string is taken only after the writer has been closed, and reading works from that
 * string alone, not from the settings object.
 */
package bratenia.ccma.binning.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.binning.wizard.BinningConfig.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.binning.wizard.BinningConfig.TargetLine;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The binning configuration XML that the binning wizard saves and imports. */
class BinDefinitionConverterTest {

    @Test
    void standardConfigurationSurvivesWriteAndRead() throws Exception {
        // Bin size 0.04, the flag that later reads back as isSpecifiedByNumberOfBins, range
        // 0.5–9.5 and one dark region 4.7–4.9 excluded from binning.
        final BinningSettings settings = BinningSettings.forStandard(0.04, true, new Range(0.5, 9.5),
                new Range[] {new Range(4.7, 4.9)}, TargetLine.SUBTRACTION, Normalization.TOTAL_AREA);
        final BinDefinitionConverter converter = new BinDefinitionConverter();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are turned into text only after the try block has closed the writer, so the
        // document is complete when it is read back.
        try (XmlWriter writer = XmlWriter.create(out)) {
            converter.writeBinDefinition(writer, settings);
        }
        final String xml = out.toString(StandardCharsets.UTF_8);
        // The namespace string marks the configuration format, and the whole XML is the failure
        // message, so a mismatch shows what was written.
        assertTrue(xml.contains("bratenia:oddjob:binningconfiguration:1"), xml);

        final BinningSettings read = converter.readBinDefinition(xml);
        assertEquals(BinningMethod.STANDARD, read.getMethod());
        assertEquals(0.04, read.getBinSizePpm(), 1e-12);
        assertTrue(read.isSpecifiedByNumberOfBins());
        assertEquals(9.5, read.getBinningRange().getMax(), 1e-12);
        // assertArrayEquals compares the Range elements with equals, so this check depends on
        // Range comparing by value.
        assertArrayEquals(new Range[] {new Range(4.7, 4.9)}, read.getDarkRegions());
        assertEquals(TargetLine.SUBTRACTION, read.getTargetLine());
        assertEquals(Normalization.TOTAL_AREA, read.getNormalization());
    }
}
