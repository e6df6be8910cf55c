/*
 * Checks the text forms used in compound-set filter files. Operator, attribute and value-type
 * names map back to their constants, operand values survive format followed by parse, and
 * Condition2 compares by value and type.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.utils.range.LongRange;
import bratenia.utils.range.Range;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class FilterOperatorTest {

    @Test
    void namesInCompoundSetFilesMapBackToTheirConstants() {
        assertEquals(FilterOperator.IS_NOT, FilterOperator.forName("is not"));
        assertEquals(Attribute.FIT_STYLE, Attribute.forName("fit_style"));
        assertEquals(FilterValueType.DOUBLE_RANGE, FilterValueType.forName("double_range"));
        // Every constant's own name must resolve back to it, so names must stay unique within each
        // enum.
        for (FilterOperator op : FilterOperator.values()) assertEquals(op, FilterOperator.forName(op.getName()));
        for (Attribute a : Attribute.values()) assertEquals(a, Attribute.forName(a.getName()));
        // Unknown names throw IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> FilterOperator.forName("resembles"));
        assertThrows(IllegalArgumentException.class, () -> Attribute.forName("colour"));
    }

    @Test
    void operandsSurviveTheirTextForm() {
        Range ph = new Range(6.5, 7.25);
        // A double range written by format and read back by parse keeps both bounds exactly.
        Range back = (Range) FilterValueType.DOUBLE_RANGE.parse(FilterValueType.DOUBLE_RANGE.format(ph));
        assertEquals(6.5, back.getMin(), 0);
        assertEquals(7.25, back.getMax(), 0);
        // A long range is read from two numbers separated by a comma.
        assertEquals(new LongRange(3, 12), FilterValueType.LONG_RANGE.parse("3, 12"));
        UUID id = UUID.randomUUID();
        assertEquals(id, FilterValueType.COMPOUND_SET.parse(FilterValueType.COMPOUND_SET.format(id)));
        assertEquals(600.13, FilterValueType.DOUBLE.parse("600.13"));
        // EMPTY ignores its text and yields null.
        assertNull(FilterValueType.EMPTY.parse("anything"));
        // A single number is not a range, and non-numeric text is no long; both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FilterValueType.DOUBLE_RANGE.parse("7"));
        assertThrows(IllegalArgumentException.class, () -> FilterValueType.LONG.parse("many"));
    }

    @Test
    void conditionsAreEqualByTypeAndValue() {
        // Two separate String arrays with the same content are equal, so equality compares the
        // array contents, not the references.
        assertEquals(new Condition2(new String[] {"a"}, FilterValueType.STRING), new Condition2(new String[] {"a"}, FilterValueType.STRING));
        assertEquals(new Condition2(5L, FilterValueType.LONG).hashCode(), new Condition2(5L, FilterValueType.LONG).hashCode());
    }
}
