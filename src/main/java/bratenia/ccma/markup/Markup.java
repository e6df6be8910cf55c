package bratenia.ccma.markup;

import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Ad-hoc markup for JavaFX that provides simple controls to style rich text. If using for presentation of large amounts
 * of rich text, then {@code WebView} should be used instead.
 * <p>A styled section is written as {@code [styles|text]}, where the styles are separated by commas, e.g.
 * {@code [b, red|some bold red text]} or {@code [i, 200%, file:/tmp/hello.txt|italic text at double size linking to
 * the file hello.txt]}. Sections can be nested; brackets that do not form a valid section are shown as text.</p>
 * Styles: 'b', 'bold', '*' - bold; 'i', 'italic', 'italics', '-' - italic; [\d]+ or [\d]+.[\d]+ followed by %, eg 200% -
 * change font size; text color (blue, red, etc); link (http, https, file or mailto) - opens the link when the text
 * is clicked.
 */
public class Markup
{
    // INSTANCE CONSTRUCTOR

    private Markup()
    {
    }

    // STATIC UTIL

    /**
     * @return A ‟partial markup rendering‟ combining all the parsed {@link Text} elements of this {@link Markup}
     * wrapped into a {@link TextFlow} Scene Graph object.*/
    public static TextFlow toTextFlow(String markup)
    {
        TextFlow flow = new WrappingTextFlow();
        flow.getChildren().addAll(toTextNodes(markup));
        return flow;
    }

    /**
     * @return The Text objects rendering the markup text; empty for null.*/
    public static List<Text> toTextNodes(String markup)
    {
        // The result is an immutable copy, so callers cannot change the parsed list.
        return ImmutableList.copyOf(parseMarkup(markup == null ? "" : markup, null));
    }

    /**
     * Parses given markup.
     *
     * @param markup The text to be parsed.
     * @param openTags The styles collected so far from enclosing sections, or null.
     *
     * @return The processed markup in the form of a List of Text objects.
     */
    private static LinkedList<Text> parseMarkup(String markup, LinkedList<String> openTags)
    {
        // Styles from enclosing sections are shared with the nested calls, which add their own and
        // remove them again afterwards.
        LinkedList<String> activeStyles = (openTags == null) ? new LinkedList<>() : openTags;
        LinkedList<Text> newVect = new LinkedList<>();

        int length = markup.length();
        int openTag = markup.indexOf('[');

        if (openTag != -1)
        {
            // Totalling opening and closing brackets sum
            int sum = 0;

            // Scans from the first '[' until the brackets balance. If they never do, the whole
            // string is shown as plain text, for example "a[b" shows as "a[b".
            for (int i = openTag; i < length; i++)
            {
                char c = markup.charAt(i);

                // Opening bracket counts up, closing bracket counts down
                sum += (c == '[' ? 1 : (c == ']' ? -1 : 0));

                if (sum == 0)
                {
                    // Matching closing bracket found
                    if (openTag == 0 && i == length - 1)
                    {
                        // The whole markup is one bracketed section: extract its styles into a new list
                        LinkedList<String> subVect = new LinkedList<>();
                        String subString = extractTags(markup, subVect);
                        boolean markupTags = !subString.equals(markup);

                        if (markupTags)
                        {
                            // Setting new current style list
                            activeStyles.addAll(0, subVect);

                            // Pass the section content down with the updated styles list
                            newVect.addAll(parseMarkup(subString, activeStyles));

                            // removeFirst() undoes as many entries as this section added to the front
                            // of the list, which brings back the enclosing styles.
                            for (int k = 0; k < subVect.size(); k++)
                            {
                                // Drop this section's styles again
                                activeStyles.removeFirst();
                            }
                        }
                        else
                        {
                            // Not a valid section: keep the brackets as text
                            newVect.add(createStyledText("[", activeStyles));
                            // The inner text is still parsed, so valid nested sections inside an
                            // invalid one keep their styles.
                            newVect.addAll(parseMarkup(markup.substring(1, length - 1), activeStyles));
                            newVect.add(createStyledText("]", activeStyles));
                        }
                    }
                    else
                    {
                        // Parse the text before the section, the section itself and the text after it separately
                        newVect.addAll(parseMarkup(markup.substring(0, openTag), activeStyles));
                        newVect.addAll(parseMarkup(markup.substring(openTag, i + 1), activeStyles));
                        newVect.addAll(parseMarkup(markup.substring(i + 1), activeStyles));
                    }

                    return newVect;
                }
            }
        }

        if (markup.length() > 0)
        {
            // Plain text without a complete section
            newVect.add(createStyledText(markup, activeStyles));
        }

        return newVect;
    }

    /**
     * Extracts the styles before '|' of a bracketed section into tags and returns the section's content, or the
     * unchanged text if it is no valid section.
     */
    private static String extractTags(String text, LinkedList<String> tags)
    {
        Preconditions.checkArgument(text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']');
        String result = text;

        for (int i = 1; i < text.length(); i++)
        {
            char c = text.charAt(i);

            // A '[' before any '|' means this is not a valid section, for example "[[b|x]|y]".
            if (c == '[')
            {
                // Passing unchanged
                result = text;
                break;
            }
            else if (c == '|')
            {
                // Styles are separated by | from text inside markup brackets
                String styleName = text.substring(1, i);
                result = text.substring(i + 1, text.length() - 1);
                // An empty content, as in "[b|]", makes the section invalid.
                boolean allRight = result.length() > 0;

                if (allRight)
                {
                    // Style token is extracted on split by regex
                    for (String s : styleName.split("\\s*,\\s*"))
                    {
                        // Only check the style, without a node to apply it to
                        allRight = applyStyleTag(s, null);

                        // Only add tag if it applied
                        if (allRight)
                        {
                            // push adds at the front, so the styles end up in reverse order;
                            // addAll in parseMarkup then keeps that reversed order.
                            tags.push(s);
                        }
                        else
                        {
                            // Leave the for loop at the first unknown style
                            break;
                        }
                    }

                }

                if (!allRight)
                {
                    // Passing unchanged
                    result = text;
                    // A single unknown style rejects the whole section, and styles already
                    // accepted are thrown away.
                    tags.clear();
                }

                break;
            }
        }

        return result;
    }

    /**
     * Checks whether the style specifier applies and applies it to the node if one is given.
     *
     * @param token The single style from the {@code [styles|text]} markup section.
     * @param node The {@link Text} node to style, or null to only check the style.
     *
     * @return Whether the style is known.
     */
    private static boolean applyStyleTag(String token, Text node)
    {
        boolean matched = false;
        String tokenLc = token.trim().toLowerCase();

        if ("b".equals(tokenLc) || "bold".equals(tokenLc) || "*".equals(tokenLc))
        {
            matched = true;

            if (node != null)
            {
                node.setStyle(node.getStyle() + " -fx-font-weight: bold;");
            }
        }
        else if ("i".equals(tokenLc) || "italics".equals(tokenLc) || "italic".equals(tokenLc)
                 || "-".equals(tokenLc))
        {
            matched = true;

            if (node != null)
            {
                node.setStyle(node.getStyle() + " -fx-font-style: italic;");
            }
        }
        else if (tokenLc.matches("\\d+\\.?\\d*\\s*%"))
        {
            // Matches digits possible followed by whitespace, percent symbol
            try
            {
                matched = true;

                // Scale new by previous font size percentage if one set already, else henceforth with set percentage
                if (node != null)
                {
                    // The second '.' in this pattern is unescaped, so it matches any one
                    // character.
                    final String MATCHER = ".*?-fx-font-size:\\s*(\\d+.?\\d*)%;.*";
                    final String REPLACER = "-fx-font-size:\\s*(\\d+.?\\d*)%;";

                    Pattern font_size_percent_pattern = Pattern.compile(MATCHER);
                    Matcher font_size_percent_matcher = font_size_percent_pattern.matcher(node.getStyle());

                    if (!font_size_percent_matcher.matches())
                    {
                        assert !node.getStyle().contains("-fx-font-size");

                        // Add percent font size 100%
                        node.setStyle(node.getStyle() + " -fx-font-size: 100%;");
                    }

                    font_size_percent_matcher.reset(node.getStyle()).matches();
                    // Percentages multiply: an outer 200% with an inner 50% gives 100%.
                    double o = (Double.parseDouble(font_size_percent_matcher.group(1)) / 100)
                               * (Double.parseDouble(tokenLc.replaceAll("%", "")) / 100) * 100;
                    node.setStyle(node.getStyle().replaceFirst(REPLACER, " -fx-font-size: " + o + "%;"));
                }
            }
            catch (Throwable ignored) { Log.logThrowable(ignored); }
        }
        else if (tokenLc.matches("(https?|file|mailto):(//)?.+"))
        {
            matched = true;

            try
            {
                if (node != null)
                {
                    // Style the node as a hyperlink and open the link on a primary mouse click
                    final String url = token.trim();

                    node.getStyleClass().addAll("hyperlink");
                    node.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                        if (event.getButton() == MouseButton.PRIMARY)
                        {
                            if (url.regionMatches(true, 0, "http", 0, 4))
                            {
                                DesktopUtils.browseUrl(URI.create(url));
                            }
                            else if (url.regionMatches(true, 0, "mailto", 0, 6))
                            {
                                DesktopUtils.mailTo(URI.create(url));
                            }
                            else
                            {
                                // Attempt local FileSystem path
                                DesktopUtils.openPath(Paths.get(URI.create(url)));
                            }
                        }
                    });
                }
            }
            catch (Throwable ignored) { Log.logThrowable(ignored); }
        }
        else
        {
            try
            {
                // Checks whether the token is a colour name that JavaFX recognises; an exception
                // means the style is not known.
                Color.valueOf(tokenLc);
                matched = true;

                if (node != null)
                {
                    node.setStyle(node.getStyle() + " -fx-fill: " + tokenLc + ";");
                }
            }
            catch (Throwable ignored) { }
        }

        return matched;
    }

    /**
     * Creates styled text element with specified style attributes.
     *
     * @param text The string to be used as object text.
     * @param style The style which should be applied to the object.
     *
     * @return The new Text object which contains the given text and style.
     */
    private static Text createStyledText(String text, List<String> style)
    {
        Text node = new Text(text);
        node.setFontSmoothingType(FontSmoothingType.LCD);
        List<String> reversedStyles = Lists.newArrayList(style);
        Collections.reverse(reversedStyles);

        for (String s : reversedStyles)
        {
            // Apply styles in reverse order of the list
            if (!applyStyleTag(s, node))
            {
                // The styles were checked when the section was parsed, so reaching this line means
                // a style that was accepted then failed now.
                throw new IllegalStateException();
            }
        }

        return node;
    }

    /** The text nodes of the markup; the name other code uses for {@link #toTextNodes(String)}. */
    public static List<Text> parse(String markup) {
        return toTextNodes(markup);
    }
}
