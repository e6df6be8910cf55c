/*
 * Shows MinorUpdateDialog for an UpdateInfo whose only build is one past the running build number,
 * and checks that the dialog's text names that build. The dialog is read and dismissed through
 * DialogsOffFxThreadTest.press with its remind button.
 */
package bratenia.ccma.application.updater;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.text.Text;

import static org.junit.jupiter.api.Assertions.*;

/** The update dialog names the update's build, not the running one. */
class MinorUpdateDialogTest {
    @Test
    void theDialogNamesTheUpdatesBuild() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
        // One past the running number, so a dialog showing the running build (for example 8500
        // instead of 8501) fails the contains check.
        final long build = BuildInfo.getBuildNumber() + 1;
        final UpdateInfo update = UpdateInfo.createWithUrl(UUID.randomUUID(), BuildInfo.getLicenseKey().getLevel(),
            Set.of(build), "", URI.create("http://127.0.0.1:1/"));
        // show runs on a pool thread, so the test thread stays free to find and press the dialog's
        // button.
        CompletableFuture.runAsync(() -> MinorUpdateDialog.show(null, update));
        final String text = DialogsOffFxThreadTest.press(Messages.pendingMinorUpdateRemindButtonText$, root -> {
            StringBuilder all = new StringBuilder();
            root.lookupAll("Text").forEach(n -> all.append(((Text) n).getText()));
            return all.toString();
        });
        // The text joined from all Text nodes is passed as the failure message.
        assertTrue(text.contains(String.valueOf(build)), text);
    }
}
