/*
 * Checks that RuleFactory accepts only operators that suit an attribute, and that it reports the
 * allowed and default operators for each attribute.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RuleFactoryTest {
    @Test
    void operatorsMustSuitTheAttribute() {
        final Condition2 freq = new Condition2(600.0, FilterOperator.FilterValueType.DOUBLE);
        assertEquals(FilterOperator.IS_GREATER_THAN,
            RuleFactory.create(Attribute.MAGNET_FREQ, FilterOperator.IS_GREATER_THAN, freq).getOperator());
        // A text operator on a numeric attribute is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> RuleFactory.create(Attribute.MAGNET_FREQ, FilterOperator.STARTS_WITH, freq));
        assertTrue(RuleFactory.operatorsFor(Attribute.NAME).contains(FilterOperator.IN_COMPOUND_SET));
        // The optimal pH range offers no plain IS and defaults to CONTAINS_RANGE.
        assertFalse(RuleFactory.operatorsFor(Attribute.OPTIMAL_PH).contains(FilterOperator.IS));
        assertEquals(FilterOperator.CONTAINS_RANGE, RuleFactory.defaultOperator(Attribute.OPTIMAL_PH));
    }
}
