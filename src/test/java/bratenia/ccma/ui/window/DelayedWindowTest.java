/*
 * Creates a progress window from the test thread in cancel mode and sets its gauge and title. It
 * then presses the cancel button through a helper that also reads the label text and the progress
 * bar value from the window's scene. The press must cancel the window's token, and after close no
 * window may still be showing.
 */
package bratenia.ccma.ui.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DelayedWindowTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps the FX thread alive after the window closes, so the final check can still run on
        // it.
        Platform.setImplicitExit(false);
    }

    @Test
    void progressWindowShowsTheTaskAndItsCancelButtonCancelsIt() throws Exception {
        DelayedWindow window = DelayedWindow.create("Reading spectra", DelayedWindow.CloseMode.CANCEL, true);
        window.getGauge().setValue(0.5);
        window.setTitle("Reading spectrum 2 of 4");
        Thread.sleep(200); // the title and the progress reach the window on the FX thread
        String shown = DialogsOffFxThreadTest.press(CommonMessages.delayDialogCancelButtonText$, root ->
                ((Label) root.lookup(".label")).getText() + " " + ((ProgressBar) root.lookup(".progress-bar")).getProgress());
        // The label and the progress are joined with a space: the gauge value of 0.5 appears on
        // the bar as 0.5.
        assertEquals("Reading spectrum 2 of 4 0.5", shown);
        assertTrue(window.getCancelToken().isCancelled());
        window.close();
        CompletableFuture<Boolean> open = new CompletableFuture<>();
        // The window list is read on the FX thread in a task queued after the close, so it runs
        // behind any close work already queued there.
        Platform.runLater(() -> open.complete(Window.getWindows().stream().anyMatch(Window::isShowing)));
        assertFalse(open.get(10, TimeUnit.SECONDS));
    }
}
