/*
 * Runs the private process method of BatchProcessor by reflection on two CNX files, with the steps
 * line broadening of 1.5 and reverse spectrum. Each file is then read back, and both effects must
 * appear in that order. The profile, preferences and an unlicensed AppContext are set up first, in
 * that order. The batch's results dialog is answered by pressing the default button of every
 * showing stage until the run is done.
 */
package bratenia.ccma.batch.wizard.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.batch.BatchProcessor;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorJobsTest;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.utils.events.FxThreads;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Batch processing: the steps chosen in the wizard's settings are applied to each CNX file, which is written back. */
class BatchProcessingTest {

    @Test
    void stepsAreAppliedToEveryFileAndWrittenBack() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps the toolkit running when the last window closes, as dialogs open and close during
        // the run.
        Platform.setImplicitExit(false);
        final Path dir = Files.createTempDirectory("batch");
        // The profile is placed in the temporary folder before initProfile and Preferences read
        // it.
        System.setProperty("platform.profile.location", dir.resolve("profile").toString());
        ProfilePaths.initProfile();
        Preferences.initialize();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true); // evaluation mode
        assertFalse(AppContext.getInstance().isBatchProcessingEnabled(), "the licence gate stays closed");
        final List<Path> files = List.of(ProcessorJobsTest.cnx(dir, "a", CsiReferenceTypes.COMPLEX_CSI),
                ProcessorJobsTest.cnx(dir, "b", CsiReferenceTypes.COMPLEX_CSI));

        final AtomicReference<ProcessorController> processor = new AtomicReference<>();
        final BatchSettings settings = new BatchSettings();
        // The controller is created on the FX thread and handed out through the AtomicReference.
        FxThreads.runAndWait(() -> processor.set(new ProcessorController()));
        settings.setCnxFiles(Set.copyOf(files));
        settings.setSteps(List.of(BatchSettings.Step.LINE_BROADENING, BatchSettings.Step.REVERSE_SPECTRUM));
        settings.setLineBroadening(1.5);
        FxThreads.runAndWait(() -> { }); // the settings take the values on the FX thread

        // behind the licence gate and the wizard: the run with the wizard's settings
        final Method process = BatchProcessor.class.getDeclaredMethod("process", BaseSettings.class, DelayedWindow.class);
        process.setAccessible(true);
        final CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> {
            try {
                return process.invoke(new BatchProcessor(processor.get()), settings, DelayedWindow.EMPTY);
            } catch (Exception e) {
                // Wrapped because a Supplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // Polls every 50 ms for up to 600 rounds, about 30 seconds, pressing every default button
        // shown, until the run completes.
        for (int i = 0; i < 600 && !run.isDone(); i++) { // the results dialog: OK
            Thread.sleep(50);
            FxThreads.runAndWait(() -> {
                for (final Window w : List.copyOf(Window.getWindows()))
                    if (w.isShowing() && w instanceof Stage && w.getScene() != null)
                        for (final Node n : w.getScene().getRoot().lookupAll(".button"))
                            if (n instanceof Button && ((Button) n).isDefaultButton())
                                ((Button) n).fire();
            });
        }
        // The loop ends when the run is done or time is up; this fails after one second if the run
        // is still going.
        run.get(1, TimeUnit.SECONDS);
        for (final Path file : files) {
            final EffectHistory effects = CnxFileIo.readCnx(file).getSpectrum().getEffectHistory();
            // Exactly the two chosen steps, in the chosen order, with the width set above.
            assertEquals(2, effects.size(), file::toString);
            assertEquals(1.5, ((LineBroadening) effects.getEffect(0)).getWidth(), 1e-9);
            assertTrue(effects.getEffect(1) instanceof ReverseSpectrum);
        }
    }
}
