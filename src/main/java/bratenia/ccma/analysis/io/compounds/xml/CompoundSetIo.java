package bratenia.ccma.analysis.io.compounds.xml;

import bratenia.ccma.analysis.io.compounds.xml.rules.CompoundKeyRules;
import bratenia.ccma.a.a.h.compoundset.rules.CompoundSetRules;
import bratenia.ccma.analysis.io.compounds.xml.rules.CompoundsXml;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;

import java.util.Set;

import org.apache.commons.digester3.RuleSet;

/**
 * Reader and writer for compound sets.
 */
public final class CompoundSetIo extends ParsingAgent {
    /**
     * Parse an input and return any compounds contained within.
     *
     * @param input An existing XML file.
     * @return The compounds read, or null if parsing failed.
     */
    public Set readCompounds(Object input) {
        // A null input fails fast rather than being reported as a failed parse.
        Preconditions.checkNotNull(input);

        Set aCompoundSet = null;

        // All three rule sets are registered so that compound keys, set data and the compound list
        // share one parse.
        RuleSet[] theRulesSets = {new CompoundKeyRules(), new CompoundSetRules(), new CompoundsXml()};
        CompoundSetHolder theCompounds = new CompoundSetHolder();

        // On parse failure the holder's content is discarded and null is returned.
        if (parse(input, theCompounds, theRulesSets)) {
            aCompoundSet = theCompounds.getCompounds();
        }

        return (aCompoundSet);
    }

    /**
     * Write a compound list.
     *
     * @param writer    The XML writer to write to.
     * @param compounds Collection of compounds.
     */
    public void writeCompounds(XmlWriter writer, Set compounds) {
        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(compounds);

        CompoundsXml.write(writer, compounds);

    }

    @Override
    public void write(XmlWriter writer, Object sink) {
        // The sink must be a Set; anything else throws ClassCastException.
        writeCompounds(writer, (Set) sink);
    }

    @Override
    public Object convert(Object source) {
        return readCompounds(source);
    }

}
