/*
 * Opens the Profiler with no file, then keeps pressing OK or the welcome dialog's Yes in whatever
 * owned dialogs appear, until the overlay lines report a current spectrum. It allows up to 400
 * polls 50 ms apart, 20 s in all; shown stays null if no spectrum arrives.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.messages.CommonMessages;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The Profiler opened without a file offers its sample in the welcome dialog; "Open the Sample" loads the spectrum. */
class WelcomeSampleJobTest {

    @Test
    void theWelcomeDialogOpensTheSampleSpectrum() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.onFx(() -> { app.open(null); return null; });
        SpectralAxis shown = null;
        for (int i = 0; i < 400 && shown == null; i++) {
            Thread.sleep(50);
            shown = ProfilerTestApp.onFx(() -> {
                // The window list is copied because firing a button can open or close windows
                // while the loop runs.
                for (final Window w : List.copyOf(Window.getWindows())) { // OK to the save notice, then the sample
                    // Only owned stages with a scene are searched, so unowned windows are passed
                    // over.
                    if (w.isShowing() && w instanceof Stage && ((Stage) w).getOwner() != null && w.getScene() != null) {
                        for (final Node n : w.getScene().getRoot().lookupAll(".button")) {
                            final String text = ((Button) n).getText();
                            if (CommonMessages.welcomeDialogYesButton$.equals(text) || "OK".equals(text)) {
                                ((Button) n).fire();
                                // At most one button is pressed per window on each poll; a dialog
                                // that opens next is found on a later poll.
                                break;
                            }
                        }
                    }
                }
                // Each poll returns the current spectrum; a non-null value ends the loop.
                return app.getOverlayLines().getCurrentSpectrum();
            });
        }
        assertNotNull(shown, "the sample spectrum is shown");
    }
}
