package bratenia.ccma.cnxdetails.rules;

import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Defines acceptable data and rules for structure and content of the CNX metadata details file.
 */
public class CnxDetailsRules extends RuleSetBase
{
    /**
     * Defines rules to parse data out of a start element tag.
     * @param digester Digester instance from which to add rules.
     */
    @Override
    public void addRuleInstances (final Digester digester)
    {
        // Each rule calls the named setter on the top object of the digester stack with the
        // element's body text, so the builder must expose these setters with a single parameter.
        digester.addCallMethod ("cnxDetails/cnxVersion", "setCNXVersion", 0);
        digester.addCallMethod ("cnxDetails/cnxCreator", "setCNXCreator", 0);
        digester.addCallMethod ("cnxDetails/creationDateMs", "setCreationDateMs", 0);
        // Both element names feed the same setter. If a file holds both, the one that comes later
        // in the document wins.
        digester.addCallMethod ("cnxDetails/fidSourceUID", "setNMRFiletype", 0);
        digester.addCallMethod ("cnxDetails/nmrFileType", "setNMRFiletype", 0);
        digester.addCallMethod ("cnxDetails/conversionLog", "setConversionLog", 0);
    }

    /**
     * Returns the namespace URI of the CNX details file.
     */
    @Override
    public String getNamespaceURI()
    {
        // This must match the xmlns written by writeCnxDetails, or files written here would not be
        // matched by these rules when read back.
        return "bratenia:oddjob:cnxdetails:1";
    }

    /**
     * Writes a CnxDetails object to a given XmlWriter.
     * @param writer an XmlWriter.
     * @param cnx a CnxDetails object to serialize.
     */
    public static final void writeCnxDetails (final XmlWriter writer, final CnxDetails cnx)
    {
        //  Fail if given null parameters.
        if ((writer == null) || (cnx == null))
            throw new IllegalArgumentException ("recieved null params!");

        //  Get a map for namespace usage.
        final Map<String, String> attrs = Maps.newHashMap();

        //  Write out details.
        attrs.put ("xmlns", "bratenia:oddjob:cnxdetails:1");
        // The namespace is declared only on the root element, so the child elements inherit it.
        writer.startElement ("cnxDetails", attrs);
        // The same map is reused, so it is cleared to stop the namespace attribute being repeated
        // on the child elements.
        attrs.clear();

        //  CNX version
        writer.writeElement ("cnxVersion", null, Integer.toString (7));

        //  CNX creator
        writer.writeElement ("cnxCreator", null, cnx.getCNXCreator());

        //  Creation date
        writer.writeElement ("creationDateMs", null, Long.toString (cnx.getCreationDateMs()));

        //  NMR file type
        final ConversionFormat format = cnx.getNMRFiletype();
        // This writes both the code and the name of the format. A null format from the CnxDetails
        // throws NullPointerException here, after the root element has already been started.
        writer.writeElement ("nmrFileType", null, format.getCode(), format.toString());

        //  Conversion log
        writer.writeElement ("conversionLog", null, cnx.getConversionLog());

        //  End the CNX data.
        writer.endElement ("cnxDetails");
    }

}
