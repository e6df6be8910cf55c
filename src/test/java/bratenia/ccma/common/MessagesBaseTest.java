/*
 * Checks MessagesBase formatting: printf fills either {0} or %s placeholders, and the plural
 * helpers choose between forms separated by '|'.
 */
package bratenia.ccma.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessagesBaseTest {
    @Test
    void fillsArgumentsInEitherStyle() {
        assertEquals("Closing NMR Suite...", MessagesBase.printf("Closing {0}...", "NMR Suite"));
        assertEquals(" WIZARD: \"Export\" ", MessagesBase.printf(" WIZARD: \"%s\" ", "Export"));
        // With no arguments, the {0} placeholder is left in the text as it is.
        assertEquals("{0} stays", MessagesBase.printf("{0} stays"));
    }

    @Test
    void picksTheSingularOrPluralForm() {
        String text = "{0} file|{0} files";
        assertEquals("1 file", MessagesBase.printf(MessagesBase.pluralize(text, false), 1));
        assertEquals("3 files", MessagesBase.printf(MessagesBase.plural(text), 3));
        // Text without '|' is returned unchanged.
        assertEquals("only one form", MessagesBase.plural("only one form"));
    }
}
