/*
 * Round-trips a list through XML with an ObjectPersister that is set up only by the class of a
 * ParsingAgent. The agent's write produces the XML, and its convert reads the XML back with Apache
 * Commons Digester rules. The tests check that special characters are escaped on the way out and
 * that malformed XML reads back as null.
 */
package bratenia.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;
import org.junit.jupiter.api.Test;

class ObjectPersisterTest
{
    /** Reads and writes a list of notes as &lt;notes&gt;&lt;note&gt;text&lt;/note&gt;...&lt;/notes&gt;. */
    public static final class NotesAgent extends ParsingAgent
    {
        @Override
        public Object convert(final Object input)
        {
            final List<Object> notes = new ArrayList<>();
            return parse(input, notes, new RuleSetBase()
            {
                @Override
                public void addRuleInstances(final Digester d)
                {
                    // The parameter type Object.class makes Digester pick List.add(Object), and
                    // addCallParam index 0 supplies the element's body text as that argument.
                    d.addCallMethod("notes/note", "add", 1, new Class<?>[] { Object.class });
                    d.addCallParam("notes/note", 0);
                }
            }) ? notes : null;
        }

        @Override
        public void write(final XmlWriter xml, final Object o)
        {
            xml.startElement("notes");
            for (final Object note : (List<?>) o)
            {
                xml.writeElement("note", null, note.toString());
            }
            xml.endDocument();
        }
    }

    /**
     * The anonymous subclass has no body of its own; the agent class passed here alone decides how
     * objects are read and written.
     */
    private final ObjectPersister persister = new ObjectPersister(NotesAgent.class)
    {
    };

    @Test
    void objectsSurviveTheTripThroughXml()
    {
        final List<String> notes = List.of("pH 7.4", "a < b & \"c\"");
        final byte[] xml = persister.toBytes(notes);
        // The note "a < b & \"c\"" must appear escaped as &lt; in the bytes, and reading the bytes
        // back must give a list equal to the original strings.
        assertTrue(new String(xml, StandardCharsets.UTF_8).contains("&lt;"));
        assertEquals(notes, persister.readBytes(xml));
    }

    @Test
    void brokenXmlReadsAsNull()
    {
        // The note element is never closed, so the parse fails and readBytes gives null instead of
        // throwing.
        assertNull(persister.readBytes("<notes><note>unclosed</notes>".getBytes(StandardCharsets.UTF_8)));
    }
}
