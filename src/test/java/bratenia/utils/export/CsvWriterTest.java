/*
 * Checks the CSV, TSV and XLSX output of TableWriter. Each case writes rows through
 * TableWriter.create into an in-memory stream and lets try-with-resources close the writer before
 * the bytes are read back. Text formats are decoded as UTF-8 and compared whole, while the XLSX
 * bytes are reopened with Apache POI and inspected cell by cell.
 */
package bratenia.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

class CsvWriterTest
{
    /**
     * Writes one row that mixes a plain cell, a cell holding the separator, a cell holding quotes
     * and a null cell, then a merged row, and returns everything as UTF-8 text.
     */
    private static String write(final TableWriter.Format2 format, final boolean bom) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TableWriter writer = TableWriter.create(out, format, bom))
        {
            writer.writeRow("name", "a,b", "say \"hi\"", null);
            writer.writeMergedRow("note");
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void csvQuotesSeparatorsAndQuotesAndEndsRowsWithCrLf() throws IOException
    {
        assertEquals("\ufeffname,\"a,b\",\"say \"\"hi\"\"\",\r\n// note\r\n", write(TableWriter.Format2.CSV, true));
    }

    @Test
    void csvQuotesCellsWithLineBreaks() throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TableWriter writer = TableWriter.create(out, TableWriter.Format2.CSV, false))
        {
            writer.writeRow("line 1\nline 2", "c");
        }
        // A line break inside a cell also makes the writer quote the cell, and the \n inside it
        // stays as is.
        assertEquals("\"line 1\nline 2\",c\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    void tsvReplacesTabsInsideCells() throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TableWriter writer = TableWriter.create(out, TableWriter.Format2.TSV, false))
        {
            writer.writeRow("a\tb", "c");
        }
        // In TSV the tab inside a cell is turned into a space rather than quoted, so each tab left
        // in the line is a separator.
        assertEquals("a b\tc\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    void xlsxStoresNumbersAsNumbersAndTextAsText() throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TableWriter writer = TableWriter.create(out, TableWriter.Format2.XLSX, false))
        {
            writer.writeRow("compound", "conc");
            writer.writeRow("alanine", "1.25");
        }
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())))
        {
            final Sheet sheet = book.getSheetAt(0);
            assertEquals("conc", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("alanine", sheet.getRow(1).getCell(0).getStringCellValue());
            // The value "1.25" was passed as a string but is read back as a numeric cell, while
            // "conc" and "alanine" remain string cells.
            assertEquals(1.25, sheet.getRow(1).getCell(1).getNumericCellValue());
        }
    }
}
