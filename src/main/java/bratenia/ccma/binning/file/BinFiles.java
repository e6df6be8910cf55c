package bratenia.ccma.binning.file;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.binning2.Bin;
import bratenia.utils.export.CsvWriter;
import bratenia.utils.log.Log;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains File I/O logic for bin definition files.
 *
 */
public final class BinFiles
{
    /**
     * Maximum supported number of bins.
     */
    private static final int maxBinCount = 100010;

    /**
     * Maximum supported bin name length.
     */
    private static final int maxBinNameLength = 100; 

    /**
     * Reads bins from the given file, if possible.
     * <p>Each bin appears on its own line in the format:
     * <pre class="fragment">
     * binName  minRange  maxRange</pre>
     * <p>Blank lines and lines starting with <code>//</code> are skipped; the first other line may be invalid
     * (e.g. a header).
     * @param binFilePath The bin file to read.  Cannot be <b>null</b>.
     * @param cancelToken An optional token that can be used to cancel the operation.  If <b>null</b> the file will be fully parsed.
     * @param gauge A gauge to report progress.
     * @return The list of bins read from the file or <b>null</b> if no bins are read or any lines cannot be parsed into
     *   bin definitions.
     */
    public static final List<Bin> readBinFile(final Path binFilePath, final CancelToken cancelToken, final Gauge gauge)
    {
        Preconditions.checkNotNull(binFilePath);
        // A null token or gauge is swapped for a no-op, so the loop never has to check for null.
        final CancelToken canceller = cancelToken == null ? CancelToken.NONE : cancelToken;
        final Gauge reportProgress = gauge == null ? Gauge.NULL_GAUGE : gauge;

        List<Bin> result = Lists.newArrayList();
        try (final InputStream is = Files.newInputStream(binFilePath);
             final InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             final LineNumberReader reader = new LineNumberReader(isr);)
        {
            final long fileSizeInBytes = Files.size(binFilePath);
            // The name is matched lazily up to the last two whitespace-separated tokens, so names
            // may contain spaces; "Bin A 0.5 1.0" gives name "Bin A", min 0.5, max 1.0.
            final Matcher m = Pattern.compile("(.+?)\\s++([^\\s]++)\\s++([^\\s]++)$").matcher("");
            boolean allowInvalidForFirstLineOnly = true;
            
            String line = reader.readLine();
            while (line != null)
            {
                // Strip a UTF-8 byte order mark from the first line.
                if (reader.getLineNumber() == 1)
                {
                    // Only line 1 can start with a byte order mark; if it stayed, the first name
                    // would not match and the line would be counted as a header.
                    line = line.replaceFirst("^\ufeff?(.*)", "$1");
                }

                if (canceller.isCancelled())
                {
                    result = null;
                    break;
                }
                // Reaching the limit fails the whole read rather than returning a shortened list.
                if (result.size() >= maxBinCount)
                {
                    Log.logFormat("WARNING: file contains more than %d bins.\n", maxBinCount);
                    result = null;
                    break;
                }

                // Calculate progress.
                final double progress = (double) (fileSizeInBytes - is.available()) / fileSizeInBytes;
                reportProgress.setValue(progress);

                // Eat blank lines and comments.
                final String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("//"))
                {
                    m.reset(trimmed);
                    final boolean found = m.matches();
                    final String binName = found ? m.group(1) : null;
                    final Double min = found ? parseDoubleOrNull(m.group(2)) : null;
                    final Double max = found ? parseDoubleOrNull(m.group(3)) : null;
                    // A line fails if its name is blank or longer than 100 characters, or if
                    // either bound is not a number.
                    final boolean success = found
                            && !StringUtils2.isBlank(binName) && binName.length() <= maxBinNameLength
                            && min != null && max != null;
                    if (success)
                    {
                        final Range range = new Range(min, max);
                        result.add(new Bin(binName, range));
                    }
                    else
                    {
                        // Only allow for condition where invalid bin is first "non-ignored line".
                        if (!allowInvalidForFirstLineOnly || !result.isEmpty())
                        {
                            result = null;
                            Log.logFormat("ERROR: invalid bin definition at line %d in file: %s\n",
                                    reader.getLineNumber(), binFilePath);
                            break;
                        }
                        // After one skipped line the allowance is used up, so a second bad line
                        // fails even if no bin has been read.
                        allowInvalidForFirstLineOnly = false;
                    }
                }
                line = reader.readLine();
            }
        }
        catch (Exception x)
        {
            // I/O errors and unexpected exceptions, such as from the Range constructor, both turn
            // into a null result.
            result = null;
            Log.logWithCause("ERROR: error encountered reading file: " + binFilePath, x);
        }

        // A file holding only comments or a header counts as a failure, so callers never get an
        // empty list.
        if (result != null && result.isEmpty())
        {
            result = null;
            Log.log("ERROR: no bins read from file: " + binFilePath);
        }

        return result;
    }

    /**
     * Returns false only on an I/O error; cancelling leaves a partly written file and still
     * returns true.
     */
    public static final boolean writeBinFile(
            final Path binFilePath, final List<Bin> bins, final CancelToken cancelToken, final Gauge progressIndicator
    )
    {
        boolean result = true;
        final CancelToken token = cancelToken == null ? CancelToken.NONE : cancelToken;
        final Gauge progress = progressIndicator == null ? Gauge.NULL_GAUGE : progressIndicator;

        // Write the comments.
        try (final OutputStream stream = Files.newOutputStream(binFilePath);
                final CsvWriter writer = CsvWriter.create(stream))
        {
            // The date format and comment lines come from the message catalogue, so the header
            // text follows the localized messages.
            DateFormat formatter = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$);
            String line1 = CommonMessages.printf(CommonMessages.binDefFileCommentLine1$, formatter.format(new Date()));

            writer.writeMergedRow(line1);
            writer.writeMergedRow(CommonMessages.binDefFileCommentLine2$);
            writer.writeMergedRow(CommonMessages.binDefFileCommentLine3$);
            writer.writeMergedRow(CommonMessages.binDefFileCommentLine4$);
            writer.writeMergedRow(CommonMessages.binDefFileCommentLine5$);
            writer.newRow();

            // Bounds are written with exactly five decimals, for example 0.5 becomes "0.50000";
            // the root locale and no grouping keep them in the form that readBinFile parses.
            final DecimalFormat df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
            df.setMinimumFractionDigits(5);
            df.setMaximumFractionDigits(5);
            // Progress is counted per bin written, from 0 up to bins.size().
            final BoundedCounter writeCounter = new BoundedCounter(progress, bins.size());
            for (final Bin bin : bins)
            {
                if (token.isCancelled())
                {
                    break;
                }
                final String name = bin.getName();
                final Range range = bin.getRange();
                final String min = df.format(range.getMin());
                final String max = df.format(range.getMax());
                writer.writeCell(name);
                writer.writeCell(min);
                writer.writeCell(max);
                writer.newRow();
                writeCounter.increment();
            }
        }
        catch (IOException x)
        {
            result = false;
            Log.logWithCause("ERROR: error writing bin definition file: " + binFilePath, x);
        }

        return result;
    }

    /**
     * Returns null for text that is not a number, so the caller can treat a bad bound like a
     * non-matching line.
     */
    private static Double parseDoubleOrNull(final String input)
    {
        Preconditions.checkNotNull(input);
        
        Double result = null;
        
        try
        {
            result = Double.parseDouble(input);
        }
        catch (final NumberFormatException x)
        {
            // Not a number; returns null.
        }
        
        return result;
    }

}
