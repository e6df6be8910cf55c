package bratenia.ccma.a.a.i.csi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.a.a.i.csi.rules.CsiXml;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import java.util.Set;

/**
 * Instances are responsible for serializing/deserializing reference
 * CSI information.
 */
public final class ReferenceCsiSerializer extends ParsingAgent {
	
	/**
	 * Returns a set of reference CSIs from the supplied data source
	 * 
	 * @param source A data source to parse
	 * @return The parsed reference CSIs, or null if parsing failed
	 */
	public Set readCsis (final Object source) {
		checkNotNull(source);

		final CsiXml rules = new CsiXml();
        // One builder collects every entry in the document.
        final ReferenceCsiBuilder builder = new ReferenceCsiBuilder();
        // Stays null if parsing fails, including when an invalid entry throws.
        Set result = null;

        if (parse(source, builder, rules)) {
            result = builder.getCsis();
        }

        return result;
	}
	
	/**
	 * Serializes the supplied set of reference CSIS into an XML document
	 * 
	 * @param writer An initialized XML writer
	 * @param csis The reference CSIs to write
	 */
	public void writeCsis (final XmlWriter writer, final Set csis) {
		checkNotNull(writer);
		checkNotNull(csis);

		CsiXml.write(writer, csis);
	}

	@Override
	public void write(XmlWriter xmlWriter, Object data) {
		// Throws ClassCastException if data is not a Set.
		writeCsis(xmlWriter, (Set) data);
	}

	@Override
	public Object convert(Object source) {
		return readCsis(source);
	}
}
