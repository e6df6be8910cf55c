package bratenia.ccma.a.a.h.compoundset;

import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.utils.ObjectUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builder instance for parsing smart compound sets from XML.
 */
public class SmartCompoundSetBuilder extends CompoundSetBuilder {

	/**
	 * Null marks "never set"; isValid compares by identity, so a set built without a matchAll
	 * element is rejected.
	 */
	private static final Boolean DEFAULT_MATCH_ALL = null;
	
	/**
	 * Negative infinity means no frequency restriction; the writer skips the element for this
	 * value.
	 */
	private Double magnetFreqMHz = Double.NEGATIVE_INFINITY;
	private Boolean matchAll = DEFAULT_MATCH_ALL;
	/**
	 * Becomes null after any rejected rule; later rules are then ignored and the whole set is
	 * invalid.
	 */
	private List filterRules = Lists.newArrayList();
	
	/**
	 * Smart builder constructor
	 */
	public SmartCompoundSetBuilder () {
		// EMPTY
	}
	
	public void setMagnetFreqMHz (final String freqStr) {
		try {
			magnetFreqMHz = Double.parseDouble(freqStr);
		} catch (NumberFormatException e) {
			// Any negative value other than negative infinity fails isValid, so an unparsable
			// frequency rejects the set.
			magnetFreqMHz = -100.0; // error flag
		}
	}
	
	public void setMatchAll (final String matchAll) {
		this.matchAll = ObjectUtils.toBoolean(matchAll);
	}
	
	// 
	// Rules on 'type' are mapped onto fit_style:
	//   searchField: type; op: 'is',        arg: peak
	//      -> { fit_style : { is : { fitstyle : peak-based } } }
	//
	//   searchField: type; op: 'is',        arg: region
	//      -> { fit_style : { is : { fitstyle : region-based } } }
	//
	//   searchField: type; op: 'is not', arg: peak
	//      -> { fit_style : { is : { fitstyle : region-based } } }
	//
	//   searchField: type; op: 'is not', arg: region
	//      -> { fit_style : { is : { fitstyle : peak-based } } }
	//
	public void addFilterRule (final String mappedName,
							   	 final String opName,
							   	 final String valueType,
							   	 final String pafValue) {
		if (filterRules != null) {
			final Attribute attribute;
			final FilterRule rule;
			final FilterOperator operator;
			final FilterOperator.FilterValueType filterValueType;
			final Object conditionValue;
			final Condition2 condition;
			
			String _mappedName = mappedName;
			String _opName = opName;
			String _valueType = valueType;
			String _pafValue = pafValue;
			
			// Special mapping (see comment above)
			if ("type".equals(_mappedName)) {
				// 'type' hardcoded to fit_style
				_mappedName = "fit_style";
				// Both 'is' and 'is not' on type collapse to 'is', with the negation folded into
				// the chosen fit style. Any operator other than exactly "is" is treated as 'is
				// not', and any argument other than "peak" as region.
				_opName = "is";
				_valueType = "fitstyle";
				
				if ("is".equals(opName)) {
					// 'is'...
					_pafValue = "peak".equals(pafValue) ? "peak-based" : "region-based";
				} else {
					// 'is not'...
					_pafValue = "peak".equals(pafValue) ? "region-based" : "peak-based";
				}
			}
			
			try {
				// Map strings to enums; throw if invalid:
				attribute = Attribute.forName(_mappedName);
				// Only IllegalArgumentException is caught; a null name or other runtime failure
				// from these lookups propagates to the parser.
				operator = FilterOperator.forName(_opName);
				filterValueType = FilterOperator.FilterValueType.forName(_valueType);
				
				// Parse value and wrap in condition:
				conditionValue = filterValueType.parse(_pafValue);
				condition = new Condition2(conditionValue, filterValueType);
				
				// Add rule to sink:
				rule = RuleFactory.create(attribute, operator, condition);
				filterRules.add(rule);
				
			} catch (final IllegalArgumentException xEnum) {
				// clobber sink; marks the builder as invalid
				filterRules = null;  
			}
		}
	}
	
	public void addFilterRuleUpcast (final String mappedName,
			final String opName,
			final String valueType,
			final String pafValue) {
		// Lets older files typed "float" reuse the double value type, e.g. "float" becomes
		// "double". Both the match and the replacement are case-insensitive.
		final boolean floatRule = valueType != null && valueType.trim().toLowerCase().contains("float");
	
		final String newValueType = (floatRule) 
		                             ? valueType.trim().replaceAll("(?i)float", "double") 
		                             : valueType;
		addFilterRule(mappedName, opName, newValueType, pafValue);
	}

	@Override
	public boolean isValid () {
		boolean isValid = true;

		isValid &= super.isValid();

		// Unset (negative infinity) passes; a parsed negative frequency or the -100 error flag
		// fails.
		if (magnetFreqMHz != Double.NEGATIVE_INFINITY && magnetFreqMHz < 0) {
			Log.log(" * bad restrict frequency" + this.name);
			isValid = false;
		}
		
		if (matchAll == DEFAULT_MATCH_ALL) {
			Log.log(" * bad match all in smart set: " + this.name);
			isValid = false;
		}
		if (filterRules == null) {
			Log.log(" * bad smart set: " + this.name);
			isValid = false;
		}
		
		return isValid;
	}

	@Override
	protected CompoundSet build () {
		CompoundSet result = null;

		if (isValid()) {
			// Safe only because isValid has just confirmed filterRules is non-null.
			result = new SmartCompoundSet(super.uuid, super.name, magnetFreqMHz, matchAll, (FilterRule[]) filterRules.toArray(new FilterRule[filterRules.size()]));
		}

		return result;
	}

}
