/*
 * Checks that a ButtonDialog without a header can be shown from a non-FX thread. When Cancel is
 * pressed, show() returns, the dialog reports itself cancelled, a result set earlier is cleared,
 * and no thread throws an uncaught exception. The default uncaught-exception handler is swapped
 * for one that collects exceptions and is restored afterwards. show() runs on a pool thread while
 * the test thread presses Cancel through the shared helper.
 */
package bratenia.ccma.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ButtonDialogTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps the toolkit alive when the dialog, the last open window, closes, so later tests
        // can still use the FX thread.
        Platform.setImplicitExit(false);
    }

    @Test
    void headerlessDialogShowsFromTaskThreadAndReportsCancel() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches failures on any thread, including the FX thread, where they would otherwise only
        // be logged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            ButtonDialog dialog = new ButtonDialog(null, null, null, false, true) {
                @Override
                protected Region buildContent() {
                    // Setting a result while the content is built lets the test check that Cancel
                    // clears it.
                    setResult("chosen");
                    return new StackPane(new Label("Pick one"));
                }
            };
            // show() is called from a common-pool thread, not the FX thread, which is the case
            // under test.
            CompletableFuture<ButtonDialog> shown = CompletableFuture.supplyAsync(dialog::show);
            // Hands the cancel button text to the shared press helper from the off-FX-thread
            // dialog tests.
            DialogsOffFxThreadTest.press(CommonMessages.buttonDialogCancelButtonText$, root -> null);
            // A timeout here means show() never returned, so the dialog did not close.
            shown.get(10, TimeUnit.SECONDS);
            assertTrue(dialog.isCancelled());
            assertNull(dialog.getResult());
            // The message lists any collected exceptions if the check fails.
            assertTrue(uncaught.isEmpty(), uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
