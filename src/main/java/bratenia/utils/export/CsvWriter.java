package bratenia.utils.export;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import bratenia.utils.log.Log;

/**
 * Wrapper around OutputStream that provides a table-cell delimited way to write data.
 *
 * Writes UTF-8 with Windows line endings and, optionally, a leading byte-order mark.
 */
public final class CsvWriter extends TableWriter {

    private static final Delimiter defaultDelimiter = Delimiter.TAB;

    private final Delimiter delimiter;
    private boolean closed = false;
    private boolean byteOrderMarkWritten = false;
    private boolean lineStart = true;
    private final boolean writeByteOrderMark;

    /**
     * Constructor.
     */
    private CsvWriter(Writer wout, Delimiter delimiter, boolean writeByteOrderMark) {
        super(wout);

        this.delimiter = delimiter;
        this.writeByteOrderMark = writeByteOrderMark;
    }

    /**
     * Creates a writer using the given output stream.
     */
    public static CsvWriter create(OutputStream stream) {
        return create(stream, defaultDelimiter, true);
    }

    /**
     * Creates a writer using the given output stream and properties.
     */
    public static CsvWriter create(OutputStream stream, Delimiter delimiter, boolean writeByteOrderMark) {
        checkNotNull(stream);
        try {
            return new CsvWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8.name()),
                delimiter,
                writeByteOrderMark);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("unusuable character encoding");
        }
    }

    /**
     * Flushes and closes the writer; only warns if it is already closed.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            Log.log("WARNING: called CSVWriter.close() twice!");
        } else {
            flush();
            closed = true;
            super.close();
        }
    }

    /**
     * Writes a value. If value is null, adds an empty string.
     *
     * @param value Value to write. Can be null.
     */
    @Override
    public void writeCell(String value) throws IOException {
        // shouldn't do this but for some reason we have to accept null values
        if (value == null) {
            value = "";
        }
        writeBomIfNeeded();

        if (lineStart) {
            lineStart = false;
        } else {
            writeRaw(delimiter.separator);
        }

        writeRaw(escapeField(value));
    }

    /**
     * Writes the message, prefixed with "// ", as a single cell on its own row.
     */
    @Override
    public void writeMergedRow(String message) throws IOException {

        if (!lineStart) {
            newRow();
        }
        writeCell("// " + message);
        newRow();
    }

    /**
     * Ends the current row.
     */
    @Override
    public void newRow() throws IOException {
        writeBomIfNeeded();
        writeRaw("\r\n");
        lineStart = true;
    }

    /**
     * If we have yet to write the BOM, write it.
     */
    private void writeBomIfNeeded() throws IOException {

        if (writeByteOrderMark && !byteOrderMarkWritten) {
            writeRaw('\ufeff');
            byteOrderMarkWritten = true;
        }
    }

    /**
     * Converts field to something that's allowed in CSV.
     */
    private String escapeField(String field) {
        if (field == null) {
            throw new IllegalArgumentException();
        } else if (field.length() == 0) {
            // no op for now
        } else {
            switch (delimiter) {
                case COMMA:
                    boolean containsSeparator = field.indexOf(delimiter.separator) >= 0;
                    boolean containsQuote = field.indexOf('\"') >= 0;
                    boolean containsLineBreak = field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0;
                    if (containsQuote) {
                        field = field.replace("\"", "\"\"");
                    }
                    if (containsSeparator || containsQuote || containsLineBreak) {
                        field = "\"" + field + "\"";
                    }
                    break;
                case TAB:
                    // have to sanitize tabs when using tsv delimiters
                    field = field.replaceAll("\t", " ");
                    break;
                default:
                    break;
            }
        }

        return field;
    }

    /**
     * Expresses the available delimiters.
     */
    public static enum Delimiter {

        TAB('\t'),
        COMMA(',');

        private final char separator;

        private Delimiter(char separator) {
            this.separator = separator;
        }

    }

}
