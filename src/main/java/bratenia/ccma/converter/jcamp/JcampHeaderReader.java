/*
 * Scans a JCAMP-style text file for the block whose data type is recognised and passes that
 * block's lines to a consumer. splitLine turns each line into a key and value, a bare value or
 * nothing, dropping comments that start with a double dollar sign, and normalizeKey makes keys
 * comparable. Lines seen before a recognised data type are held back and released only once one
 * appears, so the consumer never sees blocks with an unknown type.
 */
package bratenia.ccma.converter.jcamp;

import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class JcampHeaderReader {

    /**
     * Matches "##KEY= value": the key is everything up to the first '=', and the value stops at a
     * "$$" comment, which is discarded; a value holding a lone '$' does not match.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^##(.*?)=\\s*([^\\x24]*)(\\x24\\x24.*)?$");

    /**
     * Matches any other line, again dropping a trailing "$$" comment; a line with a '$' that does
     * not begin "$$" matches neither pattern.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([^\\x24]*)(\\x24\\x24.*)?$");

    /**
     * Passes the lines of the first block with a known data type to the consumer, up to and including its end line.
     */
    public static void readHeaders(Path path, Consumer<String> lineConsumer) {

        // Lines since the latest title header, kept until it is known whether their block has a
        // recognised data type.
        List<String> bufferedHeaders = new LinkedList<>();
        boolean firstNonTitleFound = false;
        boolean done = false;
        try (BufferedReader reader = FileUtils.openReader(path, StandardCharsets.UTF_8)) {

            String line = reader.readLine();
            while (line != null && !done) {

                String[] splitLine = splitLine(line);
                if (splitLine.length == 2) {
                    String headerKey = splitLine[0];
                    // A title starts a new block: older buffered lines are dropped, and the title
                    // line itself is then buffered below, so it is the first line emitted if the
                    // block qualifies; a title after output has begun sends later lines back to
                    // the buffer.
                    if ("title".equals(headerKey)) {
                        bufferedHeaders.clear();
                        firstNonTitleFound = false;
                    } else if ("datatype".equals(headerKey)) {
                        String firstNonTitleValue = splitLine[1];
                        // Only a type DataType.parse recognises releases the buffer; with an
                        // unknown type lines keep piling up until the next title. Example: TITLE,
                        // JCAMPDX, then DATATYPE with a known type emits all three in order.
                        if (DataType.parse(firstNonTitleValue) != DataType.UNKNOWN) {
                            firstNonTitleFound = true;
                            bufferedHeaders.forEach(lineConsumer);
                            bufferedHeaders.clear();
                        }
                    } else if (firstNonTitleFound && "end".equals(headerKey)) {
                        // Set before the emit step below, so the end line is itself passed to the
                        // consumer before the loop stops.
                        done = true;
                    }
                }

                if (firstNonTitleFound) {
                    lineConsumer.accept(line);
                } else {
                    bufferedHeaders.add(line);
                }

                line = reader.readLine();
            }
        } catch (IOException exception) {
            // A read failure is only logged; lines already passed on stay passed, and a file
            // without a recognised data type causes no consumer calls.
            Log.logThrowable(exception);
        }
    }

    /**
     * Returns two elements for a header (normalized key, trimmed value), one for a blank line (an
     * empty string) or a plain line, and none when neither pattern matches. Example: "##Data Type=
     * NMR SPECTRUM $$ note" gives {"datatype", "NMR SPECTRUM"}.
     */
    public static String[] splitLine(String line) {
        String[] results;

        String trimmed = (line == null) ? "" : line.trim();
        if (StringUtils2.isBlank(trimmed)) {
            results = new String[]{""};
        } else {
            Matcher headerMatcher = HEADER_PATTERN.matcher(trimmed);
            if (headerMatcher.matches()) {
                String headerKey = normalizeKey(headerMatcher.group(1));
                String headerValue = headerMatcher.group(2).trim();
                results = new String[]{headerKey, headerValue};
            } else {
                Matcher lineMatcher = LINE_PATTERN.matcher(trimmed);
                if (lineMatcher.matches()) {
                    results = new String[]{lineMatcher.group(1).trim()};
                } else {
                    results = new String[0];
                }
            }
        }

        return results;
    }

    private static String normalizeKey(String headerKey) {
        String result = null;
        if (headerKey != null) {
            // Example: "Data_Type" and "DATA TYPE" both become "datatype"; a leading '$' is kept,
            // so "$BYTE_ORDER" becomes "$byteorder".
            result = headerKey.toLowerCase().replaceAll("[_/\\\\\\-\\s]", ""); //Remove separators like underscore, slash, backslash, dash or whitespace
        }

        return result;
    }
}
