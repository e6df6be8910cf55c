/*
 * Checks that message and text viewer dialogs show, block their caller and hand back what was
 * pressed, both when called from a pool thread and when posted to the FX thread. Each test starts
 * the dialog asynchronously and then drives it through press. Press searches the showing windows
 * on the FX thread and fires the matching button. Press is public and other test classes use it to
 * click their dialogs. The toolkit is started once per class and kept running after windows close.
 */
package bratenia.ccma.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.messages.CommonMessages;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dialogs are shown from task threads: each must show on the FX thread, wait, and hand the answer back. */
public class DialogsOffFxThreadTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit was already started,
            // for example by another test class in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }

    /** Waits for a showing window with an enabled button of that text, reads what {@code probe} says of it, presses the button. */
    public static <T> T press(String buttonText, java.util.function.Function<Node, T> probe) throws Exception {
        // Up to 200 rounds. Each round waits at most 5 s for the FX thread and then sleeps 50 ms
        // before the next search.
        for (int i = 0; i < 200; i++) {
            CompletableFuture<Object[]> found = new CompletableFuture<>();
            Platform.runLater(() -> {
                for (Window w : Window.getWindows()) {
                    if (!w.isShowing() || w.getScene() == null) continue;
                    for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                        if (n instanceof ButtonBase && !n.isDisabled() && buttonText.equals(((ButtonBase) n).getText())) {
                            // The probe runs before the button is fired, so it still sees the
                            // dialog's content before the press closes it.
                            T seen = probe.apply(w.getScene().getRoot());
                            ((ButtonBase) n).fire();
                            // The result is wrapped in an array so that a probe returning null can
                            // be told apart from "no such button", which completes with null
                            // itself.
                            found.complete(new Object[] {seen});
                            return;
                        }
                    }
                }
                found.complete(null);
            });
            // This throws a TimeoutException if the FX thread does not run the search within 5 s.
            Object[] r = found.get(5, TimeUnit.SECONDS);
            if (r != null) {
                @SuppressWarnings("unchecked") T t = (T) r[0];
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with button " + buttonText);
    }

    @Test
    void messageDialogFromTaskThreadReturnsPressedButton() throws Exception {
        // supplyAsync calls showDialog on a common pool thread, which stays blocked until a button
        // is pressed.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> MessageDialog.showDialog(null,
                "Delete the set?", "Sets", MessageDialog.QUESTION_ICON, false,
                MessageDialog.YES_BUTTON_NAME, MessageDialog.NO_BUTTON_NAME));
        press(MessageDialog.NO_BUTTON_NAME, root -> null);
        assertEquals(MessageDialog.NO_BUTTON_NAME, answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void messageDialogPostedToFxThreadShowsAndWaits() throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Here showDialog runs on the FX thread itself. Press can only find and fire the button if
        // that wait still lets the FX thread run the searches that press posts.
        Platform.runLater(() -> answer.complete(MessageDialog.showDialog(null, "Library is valid.", "Validate",
                MessageDialog.INFO_ICON, false, MessageDialog.OK_BUTTON_NAME)));
        press(MessageDialog.OK_BUTTON_NAME, root -> null);
        assertEquals(MessageDialog.OK_BUTTON_NAME, answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void textViewerFromTaskThreadShowsTextUntilClosed() throws Exception {
        CompletableFuture<Void> closed = CompletableFuture.runAsync(() -> TextViewerDialog.showText(null,
                "line one\nline two", "Licence", false, true));
        // The probe reads the text area's content before Close is fired.
        String shown = press(CommonMessages.textViewerDialogCloseButtonText$,
                root -> ((TextArea) root.lookup(".text-area")).getText());
        closed.get(10, TimeUnit.SECONDS);
        assertTrue(shown.contains("line two"), shown);
    }
}
