/*
 * Registers Digester rules that create a builder for each smartCompoundset or listCompoundset
 * element, fill it from its child elements and attributes, and pass it to the root object's add
 * method, typed as CompoundSetBuilder. The namespace URI ties these rules to the first layout; the
 * second-layout subclass reuses every rule and changes only the URI.
 */
package bratenia.ccma.a.a.h.compoundset.rules;

import bratenia.ccma.a.a.h.compoundset.CompoundSetBuilder;
import bratenia.ccma.a.a.h.compoundset.ListCompoundSetBuilder;
import bratenia.ccma.a.a.h.compoundset.SmartCompoundSetBuilder;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads compound sets of the first layout: the elements of the current one, but rule operands
 * typed "float" (read as double) and the fit style as a "type" field (peak/region).
 */
public class CompoundSetRulesV1 extends RuleSetBase {

    @Override
    public void addRuleInstances(final Digester digester) {
        digester.addObjectCreate("smartCompoundset", SmartCompoundSetBuilder.class);
        digester.addCallMethod("smartCompoundset/name", "setName", 0);
        digester.addCallMethod("smartCompoundset/uuid", "setUUID", 0);
        digester.addCallMethod("smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0);
        digester.addCallMethod("smartCompoundset/matchAll", "setMatchAll", 0);
        // Four parameters are gathered: the searchField and operator texts, the type attribute of
        // arg and the arg text. Digester calls addFilterRuleUpcast with them when the filterRule
        // element ends.
        digester.addCallMethod("smartCompoundset/filterRule", "addFilterRuleUpcast", 4);
        digester.addCallParam("smartCompoundset/filterRule/searchField", 0);
        digester.addCallParam("smartCompoundset/filterRule/operator", 1);
        digester.addCallParam("smartCompoundset/filterRule/arg", 2, "type");
        digester.addCallParam("smartCompoundset/filterRule/arg", 3);
        // Passing the builder to the root only when its element ends means all of its fields and
        // rules are already set by then.
        digester.addSetRoot("smartCompoundset", "add", CompoundSetBuilder.class.getName());

        digester.addObjectCreate("listCompoundset", ListCompoundSetBuilder.class);
        digester.addCallMethod("listCompoundset/name", "setName", 0);
        digester.addCallMethod("listCompoundset/uuid", "setUUID", 0);
        // Parameter 0 is the nested uuid element's text. Parameter 1 is the compound element's own
        // backupName attribute, which stays null when the attribute is absent.
        digester.addCallMethod("listCompoundset/compound", "addCompound", 2);
        digester.addCallParam("listCompoundset/compound/uuid", 0);
        digester.addCallParam("listCompoundset/compound", 1, "backupName");
        digester.addSetRoot("listCompoundset", "add", CompoundSetBuilder.class.getName());
    }

    @Override
    public String getNamespaceURI() {
        return "bratenia:oddjob:compoundsets:1";
    }
}
