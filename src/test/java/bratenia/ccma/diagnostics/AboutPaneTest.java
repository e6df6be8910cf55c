/*
 * Checks that the about dialog, shown from a non-FX thread, holds a large splash image and text
 * containing the running Java version. A background task shows the dialog and blocks until it
 * closes, while the press helper collects the scene's image and text before clicking OK.
 */
package bratenia.ccma.diagnostics;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AboutPaneTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class in this JVM started it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps the toolkit alive after the dialog closes its last window, so later tests can
        // still use it.
        Platform.setImplicitExit(false);
    }

    @Test
    void aboutDialogShowsSplashImageAndVersionText() throws Exception {
        // Runs on a pool thread because show blocks until the dialog is closed.
        CompletableFuture<Void> closed = CompletableFuture.runAsync(() -> new AboutPane(null).show());
        Object[] seen = DialogsOffFxThreadTest.press(CommonMessages.aboutPaneOKButtonText$, root -> {
            StringBuilder text = new StringBuilder();
            for (Node n : root.lookupAll("Text")) {
                if (n instanceof Text) text.append(((Text) n).getText());
            }
            ImageView splash = null;
            for (Node n : root.lookupAll(".image-view")) {
                // the splash is the one large image; the hidden status label holds a small icon
                if (((ImageView) n).getImage() != null && ((ImageView) n).getImage().getWidth() > 100) splash = (ImageView) n;
            }
            return new Object[] {splash, text.toString()};
        });
        // Fails with a TimeoutException instead of hanging if pressing OK never closes the dialog.
        closed.get(10, TimeUnit.SECONDS);
        assertNotNull(seen[0], "splash image not in the dialog");
        assertTrue(seen[1].toString().contains(System.getProperty("java.version")), seen[1].toString());
    }
}
