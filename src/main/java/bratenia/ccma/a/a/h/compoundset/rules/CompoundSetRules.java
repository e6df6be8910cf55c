/*
 * Parses the two XML shapes of a compound set, list and smart, into builders through Apache
 * Digester, and writes a CompoundSet back out in the same shape and namespace. addRuleInstances
 * makes a builder when a smartCompoundset or listCompoundset element opens and passes it child
 * element text through setters. When the element closes, it hands the builder to the parse root's
 * add method. writeCompoundSet picks the shape with instanceof and emits the same element names
 * the rules read, so a written set can be parsed again by these rules.
 */
package bratenia.ccma.a.a.h.compoundset.rules;

import bratenia.ccma.a.a.h.compoundset.CompoundSetBuilder;
import bratenia.ccma.a.a.h.compoundset.ListCompoundSetBuilder;
import bratenia.ccma.a.a.h.compoundset.SmartCompoundSetBuilder;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Declares parsing rules for compound sets
 * 
 * <pre><code>{@literal
 * <listCompoundset xmlns="bratenia:oddjob:compoundsets:6">
 *     <name>nice_cset</name>
 *     <uuid>ec42db6d-a28d-48f0-8f36-13444ac8b965</uuid>
 *     <compound backupName="nice_compound">
 *         <uuid>ec42db6d-a28d-48f0-8f36-13444ac8b965</uuid>
 *     </compound>
 * </listCompoundset>
 * }</code></pre>
 * 
 * <pre><code>{@literal
 * <smartCompoundset xmlns="bratenia:oddjob:compoundsets:6">
 *     <name>smart-cset</name>
 *     <uuid>621d2768-ea2d-4b58-84b0-cd62572b29ab</uuid>
 *     <magnetFrequencyMHz>400</magnetFrequencyMHz>
 *     <matchAll>true</matchAll>
 *     <filterRule>
 *         <searchField>concentration</searchField>
 *         <operator>greater than</operator>
 *         <arg type="float">0.1</arg>
 *     </filterRule>
 * </smartCompoundset>
 * }</code></pre>
 */
public final class CompoundSetRules extends RuleSetBase {

	@Override
	public void addRuleInstances (final Digester digester) {
		// SMART COMPOUND SET:
		digester.addObjectCreate("smartCompoundset", SmartCompoundSetBuilder.class);
		digester.addCallMethod("smartCompoundset/name", "setName", 0);
		digester.addCallMethod("smartCompoundset/uuid", "setUUID", 0);
		digester.addCallMethod("smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0);
		digester.addCallMethod("smartCompoundset/matchAll", "setMatchAll", 0);
		// Digester gathers all four parameters while inside filterRule and calls addFilterRule
		// once, when the element ends; a child that is missing leaves its parameter null, and the
		// builder's enum lookups then reject it.
		digester.addCallMethod("smartCompoundset/filterRule", "addFilterRule", 4);
		digester.addCallParam("smartCompoundset/filterRule/searchField", 0); // string
		digester.addCallParam("smartCompoundset/filterRule/operator", 1); // string
		// Parameters 2 and 3 both come from the arg element: the value type from its type
		// attribute and the value from its text, matching the writer, which puts the value type's
		// name in the same attribute.
		digester.addCallParam("smartCompoundset/filterRule/arg", 2, "type"); // string
		digester.addCallParam("smartCompoundset/filterRule/arg", 3); // string -> inferred
		// This runs when the element closes, so every setter and addFilterRule call has already
		// reached the builder; naming the parameter type makes Digester look for
		// add(CompoundSetBuilder) on the root object.
		digester.addSetRoot("smartCompoundset", "add", CompoundSetBuilder.class.getName());
		
		// LIST COMPOUND SETS:
		digester.addObjectCreate("listCompoundset", ListCompoundSetBuilder.class);
		digester.addCallMethod("listCompoundset/name", "setName", 0);
		digester.addCallMethod("listCompoundset/uuid", "setUUID", 0);
		digester.addCallMethod("listCompoundset/compound", "addCompound", 2);
		digester.addCallParam("listCompoundset/compound/uuid", 0);
		// The compound's uuid comes from a child element and its name from the backupName
		// attribute, the same layout the writer emits for each member.
		digester.addCallParam("listCompoundset/compound", 1, "backupName");
		digester.addSetRoot("listCompoundset", "add", CompoundSetBuilder.class.getName());
	}

	@Override
	public String getNamespaceURI () {
		// The writer puts this same string in the xmlns attribute, so its output carries the
		// namespace these rules are registered under.
		return "bratenia:oddjob:compoundsets:6";
	}
	
	/**
	 * Does the actual work of writing the given compound set.
	 * 
	 * @param writer An initialized writer
	 * @param compoundset The compound set to output; may be list or smart
	 */
	public static final void writeCompoundSet (final XmlWriter writer, final CompoundSet compoundset) {
		if ((writer == null) || (compoundset == null)) {
			throw new IllegalArgumentException("received null params!");
		}
		
		SmartCompoundSet smartCset;
		ListCompoundSet listCset;
		final String UNKNOWN_MSG = "Skipping unknown: ";
		
		// One map is reused for the attributes of every element written, so it is cleared before
		// each new set of attributes.
		final Map<String, String> attributeMap = Maps.newHashMap();
		
		// The document is started before the type check, so a set that is neither smart nor list
		// gets a document start and no element.
		writer.startDocument();
		
		if (compoundset instanceof SmartCompoundSet) {
			// grab locally
			smartCset = (SmartCompoundSet) compoundset;
			
			// reset attribute map
			attributeMap.clear();
			attributeMap.put("xmlns", "bratenia:oddjob:compoundsets:6");
			
			// write data
			writer.startElement("smartCompoundset", attributeMap);
			writer.writeElement("name", null, smartCset.getName());
			writer.writeElement("uuid", null, smartCset.getUuid().toString());
			
			// write frequency IFF it's known
			double threshold = smartCset.getThreshold();
			// NEGATIVE_INFINITY is the smart builder's "not given" default, so a set read without
			// magnetFrequencyMHz is written back without it; a threshold of 400 is written as
			// "400.0".
			if (threshold != Double.NEGATIVE_INFINITY) {
				writer.writeElement("magnetFrequencyMHz", null, Double.toString(threshold));
			} else {
				writer.writeComment(UNKNOWN_MSG + "magnetFrequencyMHz");
			}
			
			// write compound-is-member-of-all-child-compoundsets predicate
			writer.writeElement("matchAll", null, Boolean.toString(smartCset.isRequireAll()));

			// write filter rule(s)
			if (smartCset.getRules().isEmpty()) {
				// A set with no rules still gets a complete smartCompoundset element; only a
				// comment marks the empty list.
				writer.writeComment(UNKNOWN_MSG + "filterRule(s)");
			}
			
			FilterOperator.FilterValueType valueType;
			Object theValue;
			Condition2 condition;
			
			// Each rule becomes a filterRule with searchField, operator and arg, the three
			// children whose values addRuleInstances passes to addFilterRule.
			for (final FilterRule rule : (List<FilterRule>) smartCset.getRules()) {
				writer.startElement("filterRule");
				writer.writeElement("searchField", null, rule.getAttribute().getName());
				writer.writeElement("operator", null, rule.getOperator().getName());
				
				condition = rule.getCondition();
				valueType = condition.getValueType();
				
				// the value type formats the operand for serialization
				theValue = condition.getValue();
				attributeMap.clear();
				attributeMap.put("type", valueType.getName());
				// The value type both names itself in the type attribute and formats the value, so
				// on reading, the same type is looked up by that name to parse the text.
				writer.writeElement("arg", attributeMap, valueType.format(theValue));
				
				writer.endElement("filterRule");
			}
			
			// finish by writing closing tag
			writer.endElement("smartCompoundset");
			
		} else if (compoundset instanceof ListCompoundSet) {
			// grab locally
			listCset = (ListCompoundSet) compoundset;
			
			// reset attribute map
			attributeMap.clear();
			attributeMap.put("xmlns", "bratenia:oddjob:compoundsets:6");
			
			// write data
			writer.startElement("listCompoundset", attributeMap);
			writer.writeElement("name", null, listCset.getName());
			writer.writeElement("uuid", null, listCset.getUuid().toString());
			
			// write members
			for (final Compound member : (Set<Compound>) listCset.getMembers()) {
				attributeMap.clear();
				attributeMap.put("backupName", member.getName());
				writer.startElement("compound", attributeMap);
				writer.writeElement("uuid", null, member.getUuid().toString());
				writer.endElement("compound");
			}
			
			// finish by writing closing tag
			writer.endElement("listCompoundset");
		}
	}
}
