/*
 * Checks every PhReferences constant. computePh must invert positionsFor inside the valid range,
 * and it returns null below that range or when the shifts fit no point of the titration curve.
 */
package bratenia.ccma.core.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PhReferencesTest {

    @Test
    void peakShiftsGiveBackThePhTheyWereComputedFor() {
        for (PhReferences reference : PhReferences.values()) {
            // Uses the midpoint of the valid range, so the round trip is tested away from the
            // range's ends.
            final double ph = (reference.getValidRange().getMin().doubleValue() + reference.getValidRange().getMax().doubleValue()) / 2;
            final PH found = reference.computePh(reference.positionsFor(new PH(ph)));
            assertEquals(ph, found.getValue(), 1e-9, reference.name());
        }
    }

    @Test
    void aPhOutsideTheValidRangeOrAPeakOffTheCurveGivesNoPh() {
        final PhReferences imidazole = PhReferences.IMIDAZOLE;
        assertNull(imidazole.computePh(imidazole.positionsFor(new PH(imidazole.getValidRange().getMin().doubleValue() - 1))));
        // a shift beyond the acid form is on no point of the titration curve
        assertNull(imidazole.computePh(new double[] { 9.5, 7.3 }));
        // A lone shift also yields null.
        assertNull(imidazole.computePh(new double[] { 8.0 }));
    }

    @Test
    void creatinineAndImidazoleShareTheirLimit() {
        // Imidazole's range begins exactly where creatinine's ends.
        assertEquals(PhReferences.IMIDAZOLE.getValidRange().getLower(), PhReferences.CREATININE.getValidRange().getUpper(), 0);
    }
}
