/*
 * Checks that StackModel gives each overlay an evenly spaced weight in the order the overlays were
 * added. With amount A and n overlays, the overlay at position i, counting from 1, gets A·i/n.
 * Removing an overlay recomputes the remaining weights, clearing the model resets the amount to 0,
 * and a negative amount is rejected. The whole scenario runs on the FX thread.
 */
package bratenia.ccma.stack.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StackModelTest
{
    /**
     * Starts the FX toolkit once per JVM; a second startup throws IllegalStateException, which is
     * ignored.
     */
    @BeforeAll
    static void startFx()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // started by another test
        }
    }

    @Test
    void stackingSpacesOverlaysEvenlyInTheOrderAdded()
    {
        // The models are created and changed on the FX thread.
        FxThreads.runAndWait(() ->
        {
            final OverlayModel overlays = new OverlayModel();
            final StackModel stack = new StackModel(overlays);
            final Overlay a = overlays.addOverlay("a", new SpectralAxis(), null);
            final Overlay b = overlays.addOverlay("b", new SpectralAxis(), null);
            final Overlay c = overlays.addOverlay("c", new SpectralAxis(), null);

            // Three overlays with amount 6 give weights 6·1/3 = 2, 6·2/3 = 4 and 6·3/3 = 6.
            stack.setAmount(6);
            assertEquals(2, stack.getWeight(a), 1e-12);
            assertEquals(4, stack.getWeight(b), 1e-12);
            assertEquals(6, stack.getWeight(c), 1e-12);

            // Removing one spaces the rest out again; removing all drops the amount.
            overlays.removeOverlay(b);
            // With two overlays left, a gets 6·1/2 = 3 and c gets 6·2/2 = 6, so the spacing
            // follows the current count.
            assertEquals(3, stack.getWeight(a), 1e-12);
            assertEquals(6, stack.getWeight(c), 1e-12);
            overlays.clear();
            // The delta is 0, so the amount must be exactly zero once no overlay remains.
            assertEquals(0, stack.getAmount(), 0);
            assertThrows(IllegalArgumentException.class, () -> stack.setAmount(-1));
        });
    }
}
