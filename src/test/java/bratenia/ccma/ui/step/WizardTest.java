/*
 * Builds the owner stage and the single page on the FX thread. It then calls the blocking
 * showAndGetResult from a pool thread, while the test thread presses the finish button through a
 * helper that finds the button by its text. The returned settings must be the very instance handed
 * to the constructor.
 */
package bratenia.ccma.ui.step;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A wizard shown from a task thread hands its settings back once the user finishes it. */
class WizardTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps the FX thread alive after the last window closes. Without this, closing the
        // wizard's window could end the toolkit for later tests in the same JVM.
        Platform.setImplicitExit(false);
    }

    @Test
    void finishingTheLastPageReturnsTheSettings() throws Exception {
        BaseSettings settings = new BaseSettings() { };
        AtomicReference<DialogStage> parent = new AtomicReference<>();
        FxThreads.runAndWait(() -> parent.set(new DialogStage()));
        Wizard wizard = new Wizard(settings, "Import", false, parent.get());
        FxThreads.runAndWait(() -> wizard.addPage(new WizardPage("only", wizard, "Sources") {
            {
                // The page is marked valid in its instance initializer, so it is already valid
                // when it is added to the wizard.
                setValid(true);
            }
        }));
        // supplyAsync runs the blocking call on the common pool, leaving the test thread free to
        // press the button. Calling it directly would wait for a press that could never come.
        CompletableFuture<BaseSettings> result = CompletableFuture.supplyAsync(wizard::showAndGetResult);
        DialogsOffFxThreadTest.press(CommonMessages.wizardFinishButtonText$, root -> null);
        assertSame(settings, result.get(10, TimeUnit.SECONDS));
    }
}
