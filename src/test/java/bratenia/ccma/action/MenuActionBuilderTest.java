/*
 * Builds a MenuAction with a name, two hotkeys and an action handler, then binds it to a MenuItem
 * on the JavaFX thread. It checks that the text, accelerator, enabled state and firing reach the
 * item and the handler.
 */
package bratenia.ccma.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuActionBuilderTest {

    /**
     * Starting the toolkit a second time throws IllegalStateException, which is ignored here.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    @Test
    void builtActionDrivesItsMenuItemAndHandlers() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        // The controls are built and used on the FX application thread; the test thread only waits
        // on the latch.
        Platform.runLater(() -> {
            MenuAction action = MenuActionBuilder.create().name("Save").hotKey("Shortcut+S | Shortcut+Shift+S")
                    .onAction(e -> fired.incrementAndGet()).build();
            MenuItem item = new MenuItem();
            action.bindMenuItem(item);
            assertEquals("Save", item.getText());
            // The key event holds Shift and Control down with S, which matches the
            // Shortcut+Shift+S alternative where Shortcut is Control.
            assertTrue(action.getAccelerator().match(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, true, true, false, false)));
            action.setEnabled(false);
            assertTrue(item.isDisable());
            item.fire();
            // Counting down in a later runLater lets events queued by fire run before the test
            // thread goes on.
            Platform.runLater(done::countDown);
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The counter is read after the latch releases, so the handler's increment is visible.
        assertTrue(fired.get() >= 1);
    }
}
