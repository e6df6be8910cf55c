package bratenia.utils.export;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Simple indenting XML writer. Text written through the {@link Writer} methods is escaped; characters not allowed in XML
 * are replaced with '?'.
 */
public final class XmlWriter extends Writer
{
	/**
	 * Platform line separator, taken from the {@link System} properties.
	 */
	public final static String NEWLINE = System.getProperty("line.separator");

	private final BufferedWriter buffer;
	/**
	 * Open element names, most recent first. The size gives the indent depth, and the head must
	 * match the next endElement.
	 */
	private LinkedList openTags = Lists.newLinkedList();

	private boolean headerWritten = false;
	private boolean closed = false;
	/**
	 * When false, write passes markup through unchanged. It is toggled only by writeUnescaped.
	 */
	private boolean _escaping = true;


	private XmlWriter (Writer delegate) {
		Preconditions.checkNotNull(delegate);
		buffer = new BufferedWriter(delegate);
	}
	
	public static XmlWriter create(OutputStream output) {
	
		if (output == null) throw new IllegalArgumentException("null params received");
		
		try {
			OutputStreamWriter encodingAdapter = new OutputStreamWriter(output, StandardCharsets.UTF_8.name());
			return new XmlWriter(encodingAdapter);
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("unusuable character encoding");
		}
	}
	
	
	/**
	 * Cleanly ends any open tags and the document. After calling this method, the object becomes useless.
	 */
	@Override
	public void close () throws IOException {
		if (!closed) endDocument();
		// The buffer is closed after endDocument, because endDocument still writes and flushes
		// through it.
		buffer.close();
		closed = true;
	}

	/**
	 * Closes all open tags, most recent first, ends the document and flushes the internal buffer writer.
	 */
	public void endDocument () {
		while (!openTags.isEmpty()) endElement((String) openTags.getFirst());
		// endDocument sets closed, so any later indent-based write fails.
		writeUnescaped(NEWLINE);
		flush();
		closed = true;
	}

	/**
	 * Call this to explicitly flush the internal buffer writer.
	 */
	@Override
	@SneakyThrows
	public void flush () {
		buffer.flush();
	}

	public void startDocument () {
		writeUnescaped("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEWLINE);
		// The header includes the current time, so two runs on the same data do not give identical
		// output.
		writeUnescaped("<!-- " + new Date() + " -->" + NEWLINE + NEWLINE);
		headerWritten = true;
	}

	public void startElement(final String elementName) {
		startElement(elementName, null);
	}

	/**
	 * @param elementName  The element name parameter should conform to XML standards or the program may fail horribly.
	 * @param attributes  A map of key/value pairs, both of which should be Strings.
	 */
	@SneakyThrows
	public void startElement (String elementName, Map attributes) {
		if (!headerWritten) startDocument();

		Map attribs;

		// With no map given, an empty sorted map is used, so the loop below writes no attributes.
		if (attributes == null)	attribs = Maps.newTreeMap();
		else						attribs = attributes;

		if (elementName != null) {
			indent();
			writeUnescaped("<" + elementName);
			for (Iterator i = attribs.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				if (key == null || val == null) {
					throw new IllegalArgumentException("Attribute list must contain only String objects.");
				}
				writeUnescaped(" " + key + "=\"");
				// Attribute values go through the escaping write, so quotes and ampersands become
				// entities.
				write(val);
				writeUnescaped("\"");
			}
			writeUnescaped(">" + NEWLINE);
			// Pushed only after the start tag is written, so the tag's own line is indented at its
			// parent's depth.
			openTags.addFirst(elementName);
		}
	}

	/**
	 * @param elementName  The element name parameter should conform to XML standards or the program may fail horribly.
	 */
	public void endElement (final String elementName) {
		if (elementName != null) {
			String elem;
			// Tags must close in reverse order of opening. Any mismatch throws, and nothing is
			// written.
			if (openTags.isEmpty() || !((String) openTags.getFirst()).equals(elementName)) {
				elem = "Tag \"" + elementName + "\" was ended out of order.";
				throw new IllegalStateException(elem);
			}
			openTags.removeFirst();
			// Indent is computed after the pop, so the closing tag lines up with its start tag.
			indent();
			writeUnescaped("</" + elementName + ">" + NEWLINE);
		}
	}

	/**
	 * @param elementName  The element name parameter should conform to XML standards or the program may fail horribly. Essentially,
	 * no spaces or strange punctuation should be found in the tag names.
	 * @param attributes  A map of key/value pairs, both of which should be Strings.
	 * @param content  If this is null or the empty string, the method will close the tag immediately, as opposed to having
	 * open and close tags.
	 */
	public void writeElement (String elementName, Map attributes, String content) {
		writeElement(elementName, attributes, content, null);
	}

	/**
	 * @param elementName  The element name parameter should conform to XML standards or the program may fail horribly.
	 * @param attributes  A map of key/value pairs, both of which should be Strings.
	 * @param content  If this is null or the empty string, the method will close the tag immediately, as opposed to having
	 * open and close tags.
	 */
	@SneakyThrows
	public void writeElement (String elementName, Map attributes, String content, String commentStr) {
		Map attribs;
		if (!headerWritten) startDocument();

		if (attributes == null)	attribs = Maps.newTreeMap();
		else						attribs = attributes;

		if (elementName != null) {
			indent();
			writeUnescaped("<" + elementName);
			for (Iterator i = attribs.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				if (key == null || val == null) {
					throw new IllegalArgumentException("Attribute list must contain only String objects.");
				}
				writeUnescaped(" " + key + "=\"");
				write(val);
				writeUnescaped("\"");
			}

			// Null or empty content gives a self-closing tag.
			if ("".equals(content) || content == null) writeUnescaped("/>");
			else {
				writeUnescaped(">");
				write(content);
				writeUnescaped("</" + elementName + ">");
			}

			if (commentStr == null || "".equals(commentStr))	writeUnescaped(NEWLINE);
			else {
				writeUnescaped(" <!-- ");
				write(commentStr);
				writeUnescaped(" -->" + NEWLINE);
			}
		}
	}

	@SneakyThrows
	public void writeComment(String text) {
		if (text == null) throw new IllegalArgumentException();
		if (!headerWritten) startDocument();

		indent();
		writeUnescaped("<!-- ");
		write(text);
		writeUnescaped(" -->" + NEWLINE);
	}

	public void writeCData (String text) {
		if (text == null) throw new IllegalArgumentException();
		if (!headerWritten) startDocument();

		indent();
		// CDATA text is written unescaped, so text containing "]]>" ends the section early.
		writeUnescaped("<![CDATA[" + text + "]]>" + NEWLINE);
	}

	public void writeNewline () {
		writeUnescaped(NEWLINE);
	}

	private void indent () {
		int ind;
		
		if (closed)	throw new IllegalStateException("can't keep using XMLWriter after it is closed!");
		// Three spaces for each open element.
		for (ind = openTags.size(); ind > 0; ind--) {
			writeUnescaped("   ");
		}
	}


	@SneakyThrows
	private void writeUnescaped (final String blob) {
		try {
			// The finally block restores escaping even if the write fails, so later text writes
			// are never left unescaped.
			this._escaping = false;
			this.write(blob);
		}
		finally {
			this._escaping = true;
		}
	}


	@Override
	public void write (char[] cbuf, int off, int len) throws IOException {
		int i = 0;
		char c;

		// Each char is handled on its own. Supplementary characters arrive as surrogate halves,
		// which fall outside the allowed ranges and become '?'. A char can never be 0x10000 or
		// more, so the last range never matches.
		while (i < len) {
			c = cbuf[off + i++];
			if (c == '&' && _escaping)	buffer.write("&amp;");		
			else if (c == '<' && _escaping) buffer.write("&lt;");
			else if (c == '>' && _escaping) buffer.write("&gt;");
			else if (c == '\'' && _escaping) buffer.write("&apos;");
			else if (c == '\"' && _escaping) buffer.write("&quot;");
			else if ((c >= 0x0020 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
				buffer.write((int) c);
			}
			else if (c == 0x0009 || c == 0x000A || c == 0x000D) {
				buffer.write((int) c);
			}
			// Unmappable character, replaced with '?'
			else buffer.write(63);
		}
	}
}
