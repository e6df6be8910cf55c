package bratenia.ccma.core.model.compoundsets.filter;

import java.util.EnumSet;
import java.util.Set;

import static bratenia.ccma.core.model.compoundsets.filter.FilterOperator.*;

/**
 * Makes the filter rules of smart compound sets and tells which operators suit an attribute.
 */
public final class RuleFactory {
    private RuleFactory() {
    }

    /** @throws IllegalArgumentException if the operator does not suit the attribute */
    public static FilterRule create(Attribute attribute, FilterOperator operator, Condition2 condition) {
        if (!operatorsFor(attribute).contains(operator)) {
            throw new IllegalArgumentException("operator '" + operator.getName() + "' does not apply to " + attribute.getName());
        }
        return new FilterRule(attribute, operator, condition);
    }

    /** @return the operators a rule on the attribute may use, in menu order */
    public static Set<FilterOperator> operatorsFor(Attribute attribute) {
        switch (attribute.getValueType()) {
            case STRING:
                return attribute == Attribute.NAME
                    ? EnumSet.of(IS, IS_NOT, CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, ENDS_WITH, IS_UNSPECIFIED,
                        IN_COMPOUND_SET, NOT_IN_COMPOUND_SET)
                    : EnumSet.of(IS, IS_NOT, CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, ENDS_WITH, IS_UNSPECIFIED);
            case LONG:
                return attribute == Attribute.CCID
                    ? EnumSet.of(IS, IS_NOT, IS_KNOWN, IS_UNKNOWN, IS_GREATER_THAN, IS_LESS_THAN, IN_RANGE)
                    : EnumSet.of(IS, IS_NOT, IS_GREATER_THAN, IS_LESS_THAN, IN_RANGE);
            case DOUBLE:
                return EnumSet.of(IS, IS_NOT, IS_GREATER_THAN, IS_LESS_THAN, IN_RANGE, IS_UNSPECIFIED);
            case DATE:
                return EnumSet.of(IS_AFTER, IS_BEFORE, IN_RANGE);
            case DOUBLE_RANGE:
                return EnumSet.of(CONTAINS_RANGE, DOES_NOT_CONTAIN_RANGE);
            case FITSTYLE:
                return EnumSet.of(IS, IS_NOT);
            default:
                return EnumSet.noneOf(FilterOperator.class);
        }
    }

    /** @return the operator a new rule on the attribute starts with */
    public static FilterOperator defaultOperator(Attribute attribute) {
        return operatorsFor(attribute).iterator().next();
    }
}
