/*
 * Checks that ReferenceUnit supplies the unit names an Expression evaluates against, so a shift
 * can mix ppm with hertz converted at the given magnet frequency.
 */
package bratenia.ccma.core.data.compound;

import bratenia.utils.expr.Expression;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReferenceUnitTest {
    @Test
    void aShiftCanBeGivenInHertzAtTheMagnetFrequency() throws Exception {
        ReferenceUnit units = new ReferenceUnit(600.0);
        // At 600, 3 hz is 3 / 600 = 0.005 ppm, so the result is 4.7 − 0.005 = 4.695.
        assertEquals(4.695, Expression.of("4.7 - 3*hz").evaluate(units, false, false, true, true, true), 1e-12);
        assertEquals(2.0, Expression.of("2*ppm").evaluate(units, false, false, true, true, true), 1e-12);
        // With a zero frequency there is no hz unit at all.
        assertFalse(new ReferenceUnit(0.0).containsKey(ReferenceUnit.HZ));
    }
}
