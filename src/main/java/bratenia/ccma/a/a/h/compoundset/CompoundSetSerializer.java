package bratenia.ccma.a.a.h.compoundset;

import bratenia.ccma.a.a.h.compoundset.rules.CompoundSetRules;
import bratenia.ccma.a.a.h.compoundset.rules.CompoundSetRulesV1;
import bratenia.ccma.a.a.h.compoundset.rules.CompoundSetRulesV2;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.digester3.RuleSet;

/**
 * Provides method to read/write compound sets
 */
public final class CompoundSetSerializer extends ParsingAgent {
	
	/**
	 * Reads a compound set from the supplied data stream.
	 * 
	 * @param source A data source that provides access to an InputStream
	 * @return A configured CompoundSet object, or null if none could be read
	 */
	public CompoundSet readCompoundSet (final Object source) {
		// Stays null when parsing fails or the stream holds no compound set element, so callers
		// must handle a null return.
		CompoundSet result = null;
        
        if (source == null) {
        	throw new IllegalArgumentException("received null input!");
        } else {
    		// Define ruleset(s):
    		final RuleSet[] rulesets = new RuleSet[] {
				new CompoundSetRulesV1(),
				new CompoundSetRulesV2(),
				new CompoundSetRules()
    		};
        	         
            // Parse file of compound sets:
            final List<CompoundSetBuilder> builders = Lists.newLinkedList();
            
            // All three rule sets are offered to the parser, so the two older layouts and the
            // current namespace can all be read into the same builder list.
            if (parse(source, builders, rulesets)) {
                if (builders.isEmpty()) {
                	Log.log("stream didn't contain valid compoundset");
                } else {
                    // Only checked with assertions enabled; otherwise any extra sets after the
                    // first are silently ignored.
                    assert builders.size() == 1 : "stream must contain only one cset";
                    // build() returns null when the builder fails validation, so an invalid set
                    // also yields null here.
                    result = builders.get(0).build();
                }
            }
        }
		
        return result;
	}
	
	/**
	 * Writes the given compound set to the supplied XML writer.
	 * 
	 * @param writer An initialized XML writer
	 * @param compoundset A valid CompoundSet object to write
	 */
	public void writeCompoundSet (final XmlWriter writer, final CompoundSet compoundset) {
		if ((writer == null) || (compoundset == null)) {
        	throw new IllegalArgumentException("received null params!");
        } else {
    		// The shared static writer always emits the current namespace, so sets read from older
    		// layouts are written back in the current one.
    		CompoundSetRules.writeCompoundSet(writer, compoundset);
        }
	}

	@Override
	public void write(final XmlWriter xmlWriter, final Object data) {
		// Throws ClassCastException if data is not a CompoundSet.
		writeCompoundSet(xmlWriter, (CompoundSet) data);
	}

	@Override
	public Object convert(final Object source) {
		return readCompoundSet(source);
	}

}
