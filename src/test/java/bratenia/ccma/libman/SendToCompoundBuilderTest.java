/*
 * Drives a library tool end to end: a compound from a temporary library folder is selected, the
 * send action opens exactly one Compound Builder showing that compound, and the reference-editor
 * action then opens its own module. Every read of UI state goes through onFx so that it runs on
 * the FX thread. waitFor polls such reads rather than assuming that a module opens at once. The
 * setup must run before the test, which relies on the fresh activation made there and on the FX
 * runtime outliving closed windows.
 */
package bratenia.ccma.libman;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.profiler.ProfilerTestApp;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Send to Compound Builder and Show Reference Editor: offered under the evaluation in force, each opens its module. */
class SendToCompoundBuilderTest {

    @BeforeAll
    static void start() throws Exception {
        TestProfile.start();
        // With implicit exit off, the JavaFX runtime keeps running after its last window closes,
        // so a notice dialog that is dismissed does not end the platform mid-test.
        javafx.application.Platform.setImplicitExit(false);
        // Any context left by an earlier test is disposed before activating, so the activation
        // starts from a clean state.
        AppContext.dispose();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
    }

    /**
     * Runs the supplier on the FX thread and returns its value; the AtomicReference carries the
     * result back across threads, and reading it afterwards relies on runAndWait having finished
     * the call.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        // Polls at most 450 times, 100 ms apart, which is about 45 seconds, then asserts once more
        // so that a timeout fails the test instead of passing silently.
        for (int i = 0; i < 450 && !onFx(check); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(check));
    }

    /**
     * Keeps only open modules whose descriptor is CUSTOMIZER; the cast assumes each of them is a
     * MainWindow.
     */
    private static List<MainWindow> builders() {
        return onFx(() -> ActivationDialogs.getInstance().getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).map(MainWindow.class::cast).collect(Collectors.toList()));
    }

    /** Closes the notices a Compound Builder shows when it opens. */
    private static void pressNotices() throws InterruptedException {
        // Makes 20 rounds and fires at most one matching button per round; a round that fires
        // skips the sleep so stacked notices close quickly, and an empty round waits 100 ms, about
        // 2 s in all.
        for (int i = 0; i < 20; i++) {
            final boolean pressed = onFx(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w.getScene() != null)
                        for (Node n : w.getScene().getRoot().lookupAll(".button"))
                            if (n instanceof Button && n.isVisible() && java.util.Arrays.asList("Not Now", "OK").contains(((Button) n).getText())) {
                                ((Button) n).fire();
                                return true;
                            }
                return false;
            });
            if (!pressed) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    void sendToCompoundBuilderAndShowReferenceEditorOpenTheirModuleWhenNoneIsOpen() throws Exception {
        final LibmanTool tool = onFx(LibmanTool::new);
        final Compound citrate = ProfilerTestApp.libraryCompound("Citrate", 100123L, Files.createTempDirectory("send"));
        // its row is clicked once the table shows the added compound
        waitFor(() -> tool.getFileHandler().getItems().stream().anyMatch(row -> citrate.equals(((BaseCompound) row).getCompound())));
        FxThreads.runAndWait(() -> tool.getSelection().setSelectedCompounds(Set.of(citrate)));
        // Precondition: nothing is open yet, so the later counts reflect only what the actions
        // open.
        assertTrue(builders().isEmpty() && !ActivationDialogs.getInstance().isOpen(ModuleId.REFEDITOR));
        // The action is awaited after the selection is set instead of being fired straight away.
        waitFor(() -> !tool.getActions().sendToCompoundBuilderAction.isDisabled());
        FxThreads.runAndWait(() -> tool.getActions().sendToCompoundBuilderAction.fire());
        waitFor(() -> builders().size() == 1);
        pressNotices();
        // The null check guards getName while the builder has no compound yet; each poll looks the
        // builder up again.
        waitFor(() -> builders().get(0).getCustomizer().getCompound() != null
            && "Citrate".equals(builders().get(0).getCustomizer().getCompound().getName()));
        // The action must already be enabled at this point, even though no editor is open.
        assertFalse(onFx(() -> tool.getActions().showRefEditorAction.isDisabled()), "though no editor is open");
        FxThreads.runAndWait(() -> tool.getActions().showRefEditorAction.fire());
        waitFor(() -> ActivationDialogs.getInstance().isOpen(ModuleId.REFEDITOR));
    }
}
