/*
 * Checks that a NumberField bound to the sample pH spec commits a value in range and marks an
 * out-of-range entry as too high. While the entry is invalid, the field has no value and its
 * display text names the limit. Committing an invalid entry reverts the text and fires no action.
 * Observations are taken on the FX thread and asserted after runAndWait returns.
 */
package bratenia.ccma.ui.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.application.AppDefaults;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;
import javafx.event.ActionEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumberFieldTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    @Test
    void typedNumbersAreCheckedAgainstTheSpecAndOnlyValidOnesAreCommitted() {
        List<Object> committed = new ArrayList<>();
        // A lambda cannot assign local variables, so the four readings taken while "15" is typed
        // are stored in this array.
        Object[] whileTooHigh = new Object[4];
        FxThreads.runAndWait(() -> {
            NumberField ph = new NumberField(AppDefaults.SAMPLE_PH, 7.0); // pH 0 to 14
            // Records the value on every ACTION event; exactly one event is expected, from the
            // valid commit.
            ph.addEventHandler(ActionEvent.ACTION, e -> committed.add(ph.getValue()));
            ph.setText("7.25");
            // Commits 7.25, which lies within 0 to 14 and becomes the value to revert to.
            ph.commitOrRevert();
            // 15 is above the upper limit of 14.
            ph.setText("15");
            whileTooHigh[0] = ph.getValidation();
            whileTooHigh[1] = ph.getValue();
            // The display text for the invalid entry is expected to mention the limit, 14.
            whileTooHigh[2] = ph.getDisplayText(true);
            // This commit must revert the text rather than fire ACTION, which keeps committed at
            // one entry.
            ph.commitOrRevert();
            whileTooHigh[3] = ph.getText();
        });
        assertEquals(1, committed.size());
        assertEquals(7.25, ((Number) committed.get(0)).doubleValue(), 1e-9);
        assertEquals(ParseStatus.TOO_HIGH, whileTooHigh[0]);
        assertNull(whileTooHigh[1]);
        assertTrue(whileTooHigh[2].toString().contains("14"), whileTooHigh[2].toString());
        assertEquals("7.25", whileTooHigh[3], "an invalid entry reverts to the last committed value");
    }
}
