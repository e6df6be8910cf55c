/*
 * Maps the compounds XML format to and from a set of Compound objects. The Digester rules turn
 * each compound element into one addCompoundKey call on the object at the top of the stack, and
 * write emits the same element shape under the matching namespace.
 */
package bratenia.ccma.analysis.io.compounds.xml.rules;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * XML Handler for compound set.
 */
public class CompoundsXml extends RuleSetBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRuleInstances(final Digester digester) {

        // Three String arguments: the backupName attribute, then the body text of the uuid and
        // lastSaveDateMs children. The call fires when the compound element ends.
        digester.addCallMethod("compounds/compound", "addCompoundKey", 3);
        digester.addCallParam("compounds/compound", 0, "backupName");
        digester.addCallParam("compounds/compound/uuid", 1);
        digester.addCallParam("compounds/compound/lastSaveDateMs", 2);

    }

    @Override
    public String getNamespaceURI() {
        return "bratenia:oddjob:cmpds:2";
    }

    //=============================================================================
    //W R I T E R
    //=============================================================================
    /**
     * Write XML data for the given compounds.
     *
     * @param writer    The XML writer to write to.
     * @param compounds Compounds to write.
     */
    public static final void write(XmlWriter writer, Set compounds) {
        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(compounds);

        writer.startDocument();

        Map<String, String> atts = Maps.newHashMap();

        //write root element
        atts.put("xmlns", "bratenia:oddjob:cmpds:2");
        writer.startElement("compounds", atts);
        // The attribute map is reused, so it is cleared after each start tag to keep xmlns off the
        // child elements.
        atts.clear();


        for (Compound compound : (Set<Compound>) compounds) {
            // Null entries are skipped, so the written count can be lower than the set size.
            if (compound != null) {
                atts.put("backupName", compound.getBackupName());

                //get compound
                writer.startElement("compound", atts);
                atts.clear();
                writer.writeElement("uuid", null, compound.getUuid().toString());
                // Written as decimal milliseconds, which reach addCompoundKey as its third String
                // argument.
                writer.writeElement("lastSaveDateMs", null, Long.toString(compound.getLastSaveDateMs()));
                writer.endElement("compound");
            }

        }

        writer.endElement("compounds");
    }

}
