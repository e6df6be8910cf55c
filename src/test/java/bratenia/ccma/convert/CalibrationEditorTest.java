/*
 * Checks that CalibrationEditor behaves as an immutable value. Each with-method returns a new
 * editor and leaves the original unchanged, editors with equal fields are equal, and a width
 * change rescales the height only when area preservation is on.
 */
package bratenia.ccma.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;

import org.junit.jupiter.api.Test;

class CalibrationEditorTest {

    /**
     * This shared fixture uses the default CSI reference, concentration 0.5, centre 1000, width 4
     * and height 20, with area preservation off.
     */
    private final CalibrationEditor csi = new CalibrationEditor(CsiReferenceTypes.DEFAULT, Concentration.of(0.5), 1000, 4, 20, false);

    @Test
    void aWidthChangeKeepsTheAreaOnlyWhenAskedTo() {
        assertEquals(20, csi.withWidth(8).getHeight(), 1e-12);
        // Worked example: the area 4 × 20 = 80 is kept, so doubling the width to 8 halves the
        // height to 10.
        final CalibrationEditor kept = csi.withPreserveArea(true).withWidth(8);
        assertEquals(10, kept.getHeight(), 1e-12);
        assertEquals(csi.getHeight() * csi.getWidth(), kept.getHeight() * kept.getWidth(), 1e-9);
    }

    @Test
    void changedCopiesAreNewValues() {
        assertEquals(csi, new CalibrationEditor(CsiReferenceTypes.DEFAULT, Concentration.of(0.5), 1000, 4, 20, false));
        assertNotEquals(csi, csi.withCenter(1001));
        assertEquals(1000, csi.getCenter(), 0);
        assertTrue(csi.withCalibration(CsiReferenceTypes.NONE).getChemicalShiftIndicator().isUndefined());
    }
}
