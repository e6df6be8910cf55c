package bratenia.utils.export;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import bratenia.utils.log.Log;

/**
 * Simple class for easy element-by-element xml document handling. Turns out
 * it's hard to make a fairly generic SAX2 XML reader because of the way SAX2
 * was and is implemented.
 *
 */
public abstract class SimpleXmlHandler extends org.xml.sax.helpers.DefaultHandler {

	/**
	 * This collects character data from the current element only. It is cleared at every start and
	 * end tag, so text from a parent around child elements is lost.
	 */
	private final StringBuffer textBuffer = new StringBuffer(20);

	/**
	 * This method for subclass implementation. Use this instead of the
	 * {@link org.xml.sax.helpers.DefaultHandler#startElement}.
	 * This method is fired for every start tag, just after the
	 * {@link #onStartElement} method.
	 */
	public abstract void onAttribute (String nodeName, String attrKey, String attrVal) throws SAXParseException;

	/**
	 * This method for subclass implementation. Use this instead of the
	 * {@link org.xml.sax.helpers.DefaultHandler#endElement}. Rather than
	 * taking URI, localName, and qName, it takes just the element name.
	 * This method is fired for every end tag.
	 */
	public abstract void onEndElement (String nodeName, String payload) throws SAXParseException;

	/**
	 * This method for subclass implementation. Use this instead of the
	 * {@link org.xml.sax.helpers.DefaultHandler#startElement}.
	 * This method is fired for every start tag.
	 */
	public abstract void onStartElement (String nodeName);

	/**
	 * Use the {@link #onStartElement} and {@link #onEndElement} methods instead.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXParseException {
		// Without namespace processing the parser may leave localName empty, so the qualified name
		// is used in its place.
		if ("".equals(localName) || localName == null) localName = qName;

		// Blank names are logged and skipped rather than failing the parse.
		if ("".equals(localName) || localName == null) {
			Log.log("SimpleXMLHandler warning: somehow we have a blank tag!");
		}
		else try {
			// A NumberFormatException thrown by subclass handlers is wrapped in a
			// SAXParseException so the parser reports it as a parse error.
			onStartElement(localName);
		}
		catch(NumberFormatException nfe) {
			throw new SAXParseException("Error parsing a number", null, nfe);
		}

		// Attributes are reported only after onStartElement, under the element's resolved name.
		if (attributes.getLength() > 0) for (int i = 0; i < attributes.getLength(); i++) {
			String attrKey = attributes.getLocalName(i);
			if ("".equals(attrKey) || attrKey == null) attrKey = attributes.getQName(i);
			String attrVal = attributes.getValue(i);
			// Attributes with no usable name or no value are logged and skipped.
			if ("".equals(attrKey) || attrKey == null || attrVal == null) {
				Log.log("SimpleXMLHandler warning: bad attribute found");
			}
			else try {
				onAttribute(localName, attrKey, attrVal);
			}
			catch(NumberFormatException nfe) {
				throw new SAXParseException("Error parsing a number", null, nfe);
			}
		}

		// Clears the buffer so the text seen by onEndElement starts after the last start tag.
		textBuffer.setLength(0);
	}

	/**
	 * Use the {@link #onEndElement} methods instead.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXParseException {
		if ("".equals(localName) || localName == null) localName = qName;

		final String name = localName.trim();
		// The payload is trimmed, so leading and trailing whitespace never reaches subclasses.
		final String text = textBuffer.toString().trim();

		if ("".equals(name)) {
			Log.log("SimpleXMLHandler warning: somehow we have a blank tag!");
		}
		else try {
			onEndElement(name, text);
		}
		catch(NumberFormatException nfe) {
			throw new SAXParseException("Error parsing a number", null, nfe);
		}

		// Clears the buffer so text between sibling elements is not added to the next element's
		// payload.
		textBuffer.setLength(0);
	}

	@Override
	public void characters(char buf[], int offset, int len) {
		assert(textBuffer != null);
		// The parser may split one text node over several calls, so the pieces are appended.
		textBuffer.append(buf, offset, len);
	}

	@Override
	public void warning(SAXParseException spe) {
		Log.log("SimpleXMLHandler Warning: " + spe);
	}

	@Override
	public void error(SAXParseException spe) {
		Log.log("SimpleXMLHandler Error: " + spe);
	}

	@Override
	public void fatalError(SAXParseException spe) {
		// Only logs the error. Whether parsing stops afterwards depends on the parser.
		Log.log("SimpleXMLHandler fatal error at line " + spe.getLineNumber() +
			", column " + spe.getColumnNumber() + ": " + spe);
	}

}
