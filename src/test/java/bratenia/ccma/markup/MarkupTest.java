/*
 * Checks how Markup.toTextNodes renders bracketed "[styles|text]" sections. The joined text keeps
 * only the inner text of known sections, nested sections carry the styles of their enclosing ones,
 * a URL section becomes a node with the hyperlink class, and a section with an unknown style stays
 * literal. A second test checks that a nested colour comes later in the style string than the
 * outer one.
 */
package bratenia.ccma.markup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

class MarkupTest {

    /**
     * Matches whole node text exactly; if nothing matches, the error lists every node to show how
     * the input was split.
     */
    private static Text find(List<Text> nodes, String text) {
        return nodes.stream().filter(t -> t.getText().equals(text)).findFirst().orElseThrow(() -> new AssertionError(text + " in " + nodes));
    }

    @Test
    void sectionsStyleNestedTextMakeLinksAndLeaveUnknownStylesAsText() {
        List<Text> nodes = Markup.toTextNodes("Plain [b, red|Bold [200%|big]] [https://example.org|site] [zz|kept]");
        StringBuilder all = new StringBuilder();
        nodes.forEach(t -> all.append(t.getText()));
        // "[zz|kept]" survives with its brackets, while the known sections contribute only their
        // inner text.
        assertEquals("Plain Bold big site [zz|kept]", all.toString());

        Text big = find(nodes, "big");
        for (String style : List.of("-fx-font-weight: bold", "-fx-fill: red", "-fx-font-size: 200.0%"))
            assertTrue(big.getStyle().contains(style), big.getStyle());
        assertTrue(find(nodes, "site").getStyleClass().contains("hyperlink"));
        assertTrue(find(nodes, "Plain ").getStyle().isEmpty());
    }

    @Test
    void anInnerSectionsColourWinsOverTheEnclosingOne() {
        String style = find(Markup.toTextNodes("[red|outer [blue|inner]]"), "inner").getStyle();
        // In an inline style, a later declaration of the same property overrides an earlier one,
        // so blue must appear after red.
        assertTrue(style.lastIndexOf("-fx-fill: blue") > style.lastIndexOf("-fx-fill: red"), style);
    }
}
