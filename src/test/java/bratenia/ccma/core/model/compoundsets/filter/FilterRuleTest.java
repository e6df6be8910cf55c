/*
 * Checks that rules built by RuleFactory match a BaseCompound by text, number, range, fit style
 * and unknown values. Each case builds one rule from an attribute, an operator and a Condition2,
 * then tests it on the same lactate compound.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class FilterRuleTest {
    /**
     * The tests rely on this fixture's name L-Lactate, magnet frequency 600.13, optimal pH range 3
     * to 9 and peak-based analysis.
     */
    private final BaseCompound lactate = new BaseCompound("L-Lactate", new CompoundKey(UUID.randomUUID(), 5L, "L-Lactate"),
        AnalysisMethod.PEAK_BASED, 600.13, "from urine", new Range(3.0, 9.0), "noesy", -1L, "lab", 2);

    private static boolean matches(Attribute a, FilterOperator op, Object value, FilterValueType type, BaseCompound c) {
        return RuleFactory.create(a, op, new Condition2(value, type)).matches(MetaCompound.UNKNOWN, c);
    }

    @Test
    void textNumberRangeAndFitStyleRules() {
        // CONTAINS ignores case, so LACT matches L-Lactate. STARTS_WITH fails because the name
        // begins with L-, not lact.
        assertTrue(matches(Attribute.NAME, FilterOperator.CONTAINS, "LACT", FilterValueType.STRING, lactate));
        assertFalse(matches(Attribute.NAME, FilterOperator.STARTS_WITH, "lact", FilterValueType.STRING, lactate));
        assertTrue(matches(Attribute.MAGNET_FREQ, FilterOperator.IS_GREATER_THAN, 500.0, FilterValueType.DOUBLE, lactate));
        // 600.13 is not less than 600, so IS_LESS_THAN fails.
        assertFalse(matches(Attribute.MAGNET_FREQ, FilterOperator.IS_LESS_THAN, 600.0, FilterValueType.DOUBLE, lactate));
        // CONTAINS_RANGE holds because the range 3 to 9 encloses 6.5 to 7.5. The range 2 to 7
        // reaches below 3, so DOES_NOT_CONTAIN_RANGE holds.
        assertTrue(matches(Attribute.OPTIMAL_PH, FilterOperator.CONTAINS_RANGE, new Range(6.5, 7.5), FilterValueType.DOUBLE_RANGE, lactate));
        assertTrue(matches(Attribute.OPTIMAL_PH, FilterOperator.DOES_NOT_CONTAIN_RANGE, new Range(2.0, 7.0), FilterValueType.DOUBLE_RANGE, lactate));
        // The fit style is compared by its text name, peak-based for PEAK_BASED.
        assertTrue(matches(Attribute.FIT_STYLE, FilterOperator.IS, "peak-based", FilterValueType.FITSTYLE, lactate));
        assertTrue(matches(Attribute.CCID, FilterOperator.IS_UNKNOWN, null, FilterValueType.EMPTY, lactate));
    }
}
