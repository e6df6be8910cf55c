/*
 * Drives the shell's own windows on a real JavaFX toolkit, with a fresh profile and a disposed
 * AppContext so no licence is active. One test runs the first-start activation flow on a side
 * thread and answers it by pressing Evaluate. The other opens Preferences and the Licence Manager
 * through ActivationDialogs.show and checks that each kind opens once and that listeners hear the
 * right events. Windows are found by title and buttons by text through onFx, and await polls until
 * they appear or go.
 */
package bratenia.ccma.application.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.activation.ApplicationListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.licman.LicmanModule;
import bratenia.ccma.prefs.PreferencesTool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.*;

/** The shell's own windows: activation at first start, Preferences and the Licence Manager. */
class ModuleWindowsTest {
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("windows-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        // Without a prior context, the first-start flow below finds nothing activated and offers
        // evaluation.
        AppContext.dispose();
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // Keeps the FX runtime alive when Preferences closes, so later onFx calls still run.
        Platform.setImplicitExit(false);
    }

    /**
     * Same contract as in StartupTest: result or exception from the FX thread, a 30 s timeout, and
     * never called from the FX thread itself.
     */
    static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Gives the first showing Stage whose title matches exactly, or empty; the lookup runs on the
     * FX thread.
     */
    static Optional<Stage> window(String title) throws Exception {
        return onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
            && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst());
    }

    /**
     * Searches every showing window's scene and returns the first Button with this exact text, in
     * Window.getWindows order. If two windows both have such a button, whichever comes first wins.
     */
    static Optional<Button> button(String text) throws Exception {
        return onFx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null)
                    for (Node n : w.getScene().getRoot().lookupAll(".button"))
                        if (n instanceof Button && text.equals(((Button) n).getText()))
                            return Optional.of((Button) n);
            return Optional.empty();
        });
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    @Test
    void withoutALicenceTheFirstStartOffersEvaluation() throws Exception {
        // initialize does not return until the dialog is answered, and the test thread must stay
        // free to press Evaluate, so the flow gets its own thread.
        Thread flow = new Thread(ActivationDialogs::initialize);
        flow.start();
        await(() -> button("Evaluate").isPresent());
        Button evaluate = button("Evaluate").get();
        onFx(() -> { evaluate.fire(); return null; });
        // Waits at most 10 s; a flow still blocked after that fails the isAlive assertion.
        flow.join(10_000);
        assertFalse(flow.isAlive());
        assertTrue(AppContext.getInstance().isEvaluation());
        assertFalse(AppContext.getInstance().isLicensed());
    }

    @Test
    void preferencesAndLicenceManagerOpenOncePerKind() throws Exception {
        // Listener calls may come from the FX thread while the test thread reads the list, hence
        // the copy-on-write list.
        List<String> heard = new CopyOnWriteArrayList<>();
        ActivationDialogs.getInstance().addListener(new ApplicationListener() {
            @Override public void moduleActivated(ModuleId id) { heard.add("+" + id); }
            @Override public void moduleDeactivated(ModuleId id) { heard.add("-" + id); }
        });
        onFx(() -> { ActivationDialogs.getInstance().show(ModuleId.PREFMAN, null, PreferencesTool::new); return null; });
        assertTrue(window("Bratenia Preferences").isPresent());
        assertTrue(button("Apply").isPresent());
        onFx(() -> { ActivationDialogs.getInstance().show(ModuleId.LICMAN, null, LicmanModule::new); return null; });
        // The second show of LICMAN reuses the open module, so exactly one LICMAN module and one
        // +LICMAN event are expected.
        onFx(() -> { ActivationDialogs.getInstance().show(ModuleId.LICMAN, null, LicmanModule::new); return null; });
        assertTrue(window("Bratenia Licence Manager").isPresent());
        assertEquals(1, ActivationDialogs.getInstance().getModules().stream().filter(m -> m.getDescriptor() == ModuleId.LICMAN).count());
        assertTrue(ActivationDialogs.getInstance().isOpen(ModuleId.PREFMAN));

        // The first Cancel button in any window; the test relies on it closing Preferences.
        Button cancel = button("Cancel").get();
        onFx(() -> { cancel.fire(); return null; });
        await(() -> !window("Bratenia Preferences").isPresent());
        await(() -> !ActivationDialogs.getInstance().isOpen(ModuleId.PREFMAN));
        await(() -> heard.contains("-PREFMAN"));
        // The exact order shows that the repeated LICMAN show adds no event and that the Licence
        // Manager is still open, with no -LICMAN.
        assertEquals(List.of("+PREFMAN", "+LICMAN", "-PREFMAN"), heard);
    }
}
