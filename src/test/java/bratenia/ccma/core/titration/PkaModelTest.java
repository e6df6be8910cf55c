/*
 * Checks PkaModel, which maps pH to a chemical shift. Its parameters are the pKa values followed
 * by one shift for each protonation state.
 */
package bratenia.ccma.core.titration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PkaModelTest {
    @Test
    void oneProtonSwitchesBetweenItsShiftsAroundThePka() {
        // With one pKa of 4.8 and shifts 2.10 and 1.90, the shift at the pKa is their mean, 2.00.
        // Low pH tends to the first shift and high pH to the last.
        PkaModel model = new PkaModel(new double[] {4.8, 2.10, 1.90});
        assertEquals(1, model.getPkaCount());
        assertEquals(2.00, model.evaluate(4.8), 1e-12);
        assertEquals(2.10, model.evaluate(0.0), 1e-4);
        assertEquals(1.90, model.evaluate(12.0), 1e-4);
        assertTrue(model.evaluate(4.0) > model.evaluate(5.0));
    }

    @Test
    void twoProtonsGiveThreePlateausAndStayFiniteFarOut() {
        // With pKas 3 and 9 and shifts 8, 7 and 6, the middle plateau 7 holds at pH 6. At −300 and
        // 300 the result must stay finite at the outer shifts.
        double[] p = {3.0, 9.0, 8.0, 7.0, 6.0};
        assertEquals(7.0, PkaModel.evaluate(6.0, p), 1e-2);
        assertEquals(8.0, PkaModel.evaluate(-300.0, p), 1e-9);
        assertEquals(6.0, PkaModel.evaluate(300.0, p), 1e-9);
        assertEquals(6.0, new PkaModel(p).getShift(2));
    }

    @Test
    void rejectsParametersThatAreNotPkasAndShifts() {
        // Parameter counts of 2 and 4 cannot split into n pKas and n + 1 shifts, which always give
        // an odd count, so both are rejected.
        assertThrows(IllegalArgumentException.class, () -> new PkaModel(new double[] {4.0, 1.0}));
        assertThrows(IllegalArgumentException.class, () -> new PkaModel(new double[] {4.0, 1.0, 2.0, 3.0}));
    }
}
