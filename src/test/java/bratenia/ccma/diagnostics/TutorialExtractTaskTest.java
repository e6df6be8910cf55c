/*
 * Runs the tutorial extraction task on its own thread. The test thread then polls the showing FX
 * windows until a folder chooser field appears, fills that field with a temporary folder and fires
 * its action. It then presses OK in the dialog and waits for the task to end before it looks for a
 * README under the tutorial folder in the chosen directory. The polling and the press depend on
 * the task having opened its dialog first.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.*;

/** Help > Tutorial unpacks the shipped tutorial into the folder the user picks. */
class TutorialExtractTaskTest {
    @Test
    void theTutorialLandsInTheChosenFolder(@TempDir Path dir) throws Exception {
        TestProfile.start();
        // Without this, closing that dialog would shut the FX toolkit down for any later test.
        Platform.setImplicitExit(false); // the dialog is the only window
        final Thread task = new Thread(new TutorialExtractTask(null));
        task.start();
        final AtomicBoolean picked = new AtomicBoolean();
        // Up to 100 tries 100 ms apart, about ten seconds in all. The loop stops after the first
        // pass that found a field.
        for (int i = 0; i < 100 && !picked.get(); i++) { // picks the folder as the folder chooser does
            Thread.sleep(100);
            FxThreads.runAndWait(() -> Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll("FileChooserField").stream()).forEach(n -> {
                    ((FileChooserField) n).getSelectedPaths().clear();
                    ((FileChooserField) n).getSelectedPaths().add(dir);
                    n.fireEvent(new ActionEvent(n, n));
                    picked.set(true);
                }));
        }
        DialogsOffFxThreadTest.press(CommonMessages.buttonDialogOKButtonText$, root -> null);
        // The join returns after 20 seconds even if the task still runs, so a stuck task shows up
        // as the failed file check below.
        task.join(20_000);
        assertTrue(Files.exists(dir.resolve("NMR Suite Tutorial").resolve("README.txt")));
    }
}
