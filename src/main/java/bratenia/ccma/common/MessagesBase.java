package bratenia.ccma.common;

import org.eclipse.osgi.util.NLS;

import java.util.regex.Pattern;

/**
 * Base of the message bundles (Eclipse NLS classes). Texts take arguments as {@code {0}} or, in
 * built-in log texts, as {@code %s}; a text with a singular and a plural form holds both, separated
 * by {@code |}.
 */
public abstract class MessagesBase extends NLS {
    /** Separates the singular from the plural form of a text. */
    public static final char PLURAL_SEPARATOR = '|';
    private static final Pattern PRINTF_FORMAT = Pattern.compile("%[-#+ 0,(]*\\d*(\\.\\d+)?[sdfxXcbeEgG%n]");

    protected MessagesBase() {}

    /** Fills the arguments into the text: {@code {n}} placeholders, else {@code %} conversions. */
    public static String printf(String text, Object... args) {
        if (text == null)
            return null;
        if (args == null || args.length == 0)
            return text;
        if (text.indexOf('{') < 0 && PRINTF_FORMAT.matcher(text).find())
            return String.format(text, args);
        return NLS.bind(text, args);
    }

    /** The singular form of a text ("file|files" gives "file"); a text with one form is returned whole. */
    public static String singular(String text) {
        if (text == null)
            return null;
        int sep = text.indexOf(PLURAL_SEPARATOR);
        return sep < 0 ? text : text.substring(0, sep);
    }

    /** The plural form of a text ("file|files" gives "files"); a text with one form is returned whole. */
    public static String plural(String text) {
        if (text == null)
            return null;
        int sep = text.indexOf(PLURAL_SEPARATOR);
        return sep < 0 ? text : text.substring(sep + 1);
    }

    public static String pluralize(String text, boolean plural) {
        return plural ? plural(text) : singular(text);
    }
}
