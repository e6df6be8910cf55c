package bratenia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.eclipse.osgi.util.NLS;

/** String helpers: emptiness, formatting, log banners, wrapping, natural order, text width. */
public final class StringUtils2
{
    /** Width of log banners and lines. */
    public static final int LINE_WIDTH = 80;
    private static final char BANNER_CHAR = '*';
    private static final Pattern MESSAGE_ARG = Pattern.compile("\\{\\d+[^}]*\\}");

    private StringUtils2()
    {
    }

    public static boolean isEmpty(final String text)
    {
        return text == null || text.isEmpty();
    }

    public static boolean isNullOrEmpty(final String text)
    {
        return isEmpty(text);
    }

    /** True for null, or for a value whose string form is empty or whitespace only. */
    public static boolean isBlank(final Object value)
    {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isBlank(final String text)
    {
        return text == null || text.trim().isEmpty();
    }

    public static boolean hasText(final String text)
    {
        return !isBlank(text);
    }

    /**
     * Formats with {0}-style arguments (as the message bundles do) when the pattern has them, else with
     * %-style ones (String.format). A null pattern gives null.
     */
    public static String format(final String pattern, final Object... args)
    {
        if (pattern == null)
        {
            return null;
        }
        if (args == null || args.length == 0)
        {
            return pattern;
        }
        if (MESSAGE_ARG.matcher(pattern).find())
        {
            return NLS.bind(pattern, args);
        }
        return String.format(pattern, args);
    }

    public static String formatMessage(final String pattern, final Object... args)
    {
        return format(pattern, args);
    }

    /** A line of LINE_WIDTH fill characters with the text in its middle; null gives a plain line. */
    public static String banner(final String text, final char fill)
    {
        final String middle = text == null ? "" : text;
        if (middle.length() >= LINE_WIDTH)
        {
            return middle;
        }
        final int left = (LINE_WIDTH - middle.length()) / 2;
        final StringBuilder result = new StringBuilder(LINE_WIDTH);
        repeat(result, fill, left).append(middle);
        return repeat(result, fill, LINE_WIDTH - left - middle.length()).toString();
    }

    private static StringBuilder repeat(final StringBuilder builder, final char c, final int count)
    {
        for (int i = 0; i < count; i++)
        {
            builder.append(c);
        }
        return builder;
    }

    public static String banner(final String text)
    {
        return banner(text, BANNER_CHAR);
    }

    public static String center(final String text, final char fill)
    {
        return banner(text, fill);
    }

    public static String pad(final String text, final char fill)
    {
        return banner(text, fill);
    }

    public static String formatLine(final String text)
    {
        return banner(text);
    }

    public static String headerLine(final String text)
    {
        return banner(text);
    }

    /**
     * Breaks the text into lines of at most width characters at spaces (a longer word stays
     * whole); at most maxLines lines are kept when maxLines is positive. Existing line breaks stay.
     */
    public static String wrap(final String text, final int width, final int maxLines)
    {
        if (text == null)
        {
            return null;
        }
        final List<String> lines = new ArrayList<>();
        for (final String paragraph : text.split("\n", -1))
        {
            StringBuilder line = new StringBuilder();
            for (final String word : paragraph.split(" "))
            {
                if (line.length() > 0 && line.length() + 1 + word.length() > width)
                {
                    lines.add(line.toString());
                    line = new StringBuilder();
                }
                if (line.length() > 0)
                {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        final List<String> kept = maxLines > 0 && lines.size() > maxLines ? lines.subList(0, maxLines) : lines;
        return String.join("\n", kept);
    }

    public static String wrapText(final String text, final int width, final int maxLines)
    {
        return wrap(text, width, maxLines);
    }

    /** Cuts the text to at most max characters, ending it with "..." when ellipsis is set. */
    public static String truncate(final String text, final int max, final boolean ellipsis)
    {
        if (text == null || text.length() <= max)
        {
            return text;
        }
        return ellipsis && max > 3 ? text.substring(0, max - 3) + "..." : text.substring(0, max);
    }

    /** Cuts the text to at most max characters, keeping its last tail characters after "...". */
    public static String truncate(final String text, final int max, final int tail)
    {
        if (text == null || text.length() <= max)
        {
            return text;
        }
        final int keepTail = Math.max(0, Math.min(tail, max - 3));
        return text.substring(0, Math.max(0, max - 3 - keepTail)) + "..." + text.substring(text.length() - keepTail);
    }

    /** Null-safe compare: null sorts first, then case-insensitive, then case-sensitive. */
    public static int compare(final String a, final String b)
    {
        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        final int result = a.compareToIgnoreCase(b);
        return result != 0 ? result : a.compareTo(b);
    }

    /** Compares so that runs of digits count as numbers: "file2" before "file10". */
    public static int compareNatural(final String a, final String b)
    {
        if (a == null || b == null)
        {
            return compare(a, b);
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length())
        {
            final char ca = a.charAt(i);
            final char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb))
            {
                int ei = i;
                int ej = j;
                while (ei < a.length() && Character.isDigit(a.charAt(ei)))
                {
                    ei++;
                }
                while (ej < b.length() && Character.isDigit(b.charAt(ej)))
                {
                    ej++;
                }
                final String na = a.substring(i, ei).replaceFirst("^0+(?=.)", "");
                final String nb = b.substring(j, ej).replaceFirst("^0+(?=.)", "");
                final int result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
                if (result != 0)
                {
                    return result;
                }
                i = ei;
                j = ej;
            }
            else
            {
                final int result = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (result != 0)
                {
                    return result;
                }
                i++;
                j++;
            }
        }
        final int result = (a.length() - i) - (b.length() - j);
        return result != 0 ? result : compare(a, b);
    }

    /**
     * True when the text holds the filter, ignoring case, or, for a filter of several words, each
     * of its words. A blank filter matches everything.
     */
    public static boolean matches(final String text, final String filter)
    {
        if (isBlank(filter))
        {
            return true;
        }
        if (text == null)
        {
            return false;
        }
        final String lower = text.toLowerCase(Locale.ROOT);
        return Arrays.stream(filter.toLowerCase(Locale.ROOT).trim().split("\\s+")).allMatch(lower::contains);
    }

    public static boolean matchesFilter(final String text, final String filter)
    {
        return matches(text, filter);
    }

    public static boolean textMatches(final String text, final String filter)
    {
        return matches(text, filter);
    }

    /** Width in pixels of the text drawn in the font. */
    public static double textWidth(final String text, final Font font)
    {
        final Text node = new Text(text == null ? "" : text);
        if (font != null)
        {
            node.setFont(font);
        }
        return node.getLayoutBounds().getWidth();
    }

    public static double getTextWidth(final String text, final Font font)
    {
        return textWidth(text, font);
    }

    public static double measureWidth(final String text, final Font font)
    {
        return textWidth(text, font);
    }
}
