/*
 * Exercises Expression parsing, constant folding and evaluation against a variable map. Parsing
 * bad text gives null, while Expression.of throws. Evaluation throws EvaluationException for
 * rejected results, unknown variables and cycles between variables.
 */
package bratenia.utils.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.utils.expression.EvaluationException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionTest
{
    @Test
    void phaseRatioTextEvaluatesWithItsVariablesAndSkipsTheComment() throws Exception
    {
        // The leading quoted text and blank line are skipped, and only the formula is parsed.
        // Traced with pphz=2 and ppsw=4: 2.5/(3*2/4+1) = 2.5/2.5 = 1.0.
        final Expression e = Expression.parse("'** WARNING: regenerated **'\n\n2.5/(3*pphz/ppsw+1)");
        assertTrue(e.hasVariables());
        assertTrue(e.usesVariable("pphz"));
        assertFalse(e.isConstant());
        assertEquals(1.0, e.evaluate(Map.of("pphz", 2.0, "ppsw", 4.0), false, false, false, true, false), 1e-12);
    }

    @Test
    void constantsKnowTheirValueAndPrecedenceHolds()
    {
        // ^ binds tighter than minus: 1 - 8 = -7. The 1e-3 form is read as a number: 0.001*4 =
        // 0.004.
        assertEquals(-7.0, Expression.parse("1 - 2^3").getValue());
        assertEquals(0.004, Expression.parse("1e-3*(2+2)").getValue(), 1e-15);
        assertEquals("0.25", Expression.of(0.25).getText());
        assertTrue(Expression.EMPTY.isUnknown());
    }

    @Test
    void rejectedResultsUnknownVariablesAndBadText() throws Exception
    {
        final Expression width = Expression.parse("w - 1");
        // With w=1, "w - 1" gives 0. With the last flag false the zero result is rejected with an
        // exception; with it true, 0.0 is returned. A null map leaves w unknown, so evaluation
        // throws even with every flag true.
        assertThrows(EvaluationException.class, () -> width.evaluate(Map.of("w", 1.0), false, false, false, true, false));
        assertEquals(0.0, width.evaluate(Map.of("w", 1.0), false, false, false, true, true));
        assertThrows(EvaluationException.class, () -> width.evaluate(null, true, true, true, true, true));
        // An unbalanced parenthesis and an unknown function both make parse return null.
        assertNull(Expression.parse("(1"));
        assertNull(Expression.parse("2 * foo(3)"));
        assertThrows(IllegalArgumentException.class, () -> Expression.of("1 +"));
    }

    @Test
    void variablesThatReferToThemselvesOrEachOtherAreUnknown() throws Exception
    {
        final Expression a = Expression.parse("a + 1");
        // A variable's value may be text, which is parsed as an expression: a = b*2 = 2, so a + 1
        // = 3.
        assertEquals(3.0, a.evaluate(Map.of("a", "b * 2", "b", 1.0)), 1e-12);
        // A variable that refers to itself, directly or through another variable given as an
        // Expression, cannot be resolved and throws.
        assertThrows(EvaluationException.class, () -> a.evaluate(Map.of("a", "a")));
        assertThrows(EvaluationException.class, () -> a.evaluate(Map.of("a", "b", "b", Expression.of("a"))));
    }
}
