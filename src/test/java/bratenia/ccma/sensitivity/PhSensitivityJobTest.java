/*
 * Tests pH sensitivities in the Compound Builder. It builds a three-cluster compound, then writes
 * three copies at pH 5, 6 and 7 whose peaks move 2 ppm per pH unit. That folder is fed to the pH
 * sensitivities dialog, and the curves are optimized and accepted. Helpers run calls on the FX
 * thread, poll for a non-null value for up to 300 × 100 ms, and look in owned, showing dialogs for
 * visible, enabled nodes by type and button text. An uncaught-exception handler on the FX thread
 * collects errors, so failures inside event handlers also fail the test.
 */
package bratenia.ccma.sensitivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.b.commands.AddPeakCommand;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** pH sensitivities in the Compound Builder: points from compound files at three pHs, fitted curves, accepted. */
class PhSensitivityJobTest {
    /**
     * The centres of the three peaks first added, each into a new cluster (index -1).
     */
    private static final double[] PPM = { 1.2, 2.5, 3.8 };

    static <T> T onFx(final Callable<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            // Checked exceptions from the callable are rethrown wrapped in IllegalStateException.
            try { result.set(call.call()); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        return result.get();
    }

    static <T> T await(final Callable<T> value) throws Exception {
        T v = null;
        // v is assigned inside the loop condition, so the last value read is returned, or null
        // after 30 s.
        for (int i = 0; i < 300 && (v = onFx(value)) == null; i++) {
            Thread.sleep(100);
        }
        return v;
    }

    /** The first node of the type in a showing dialog, with the given text when it is a button. */
    static <T extends Node> T find(final Class<T> type, final String text) throws Exception {
        // text must be null unless type is Button, because a given text is compared through a cast
        // to Button.
        return await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w instanceof Stage && ((Stage) w).getOwner() != null)
                    for (Node n : w.getScene().getRoot().lookupAll("*"))
                        if (type.isInstance(n) && n.isVisible() && !n.isDisabled() && (text == null || text.equals(((Button) n).getText())))
                            return type.cast(n);
            return null;
        });
    }

    static void press(final String text) throws Exception {
        final Button b = find(Button.class, text);
        assertNotNull(b, text);
        FxThreads.runAndWait(b::fire);
    }

    @Test
    void fittedCurvesMakeTheClustersPhSensitive() throws Exception {
        final Path dir = Files.createTempDirectory("ph-sensitivity");
        TestProfile.evaluate(dir.resolve("profile"));
        final java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The handler is set on the FX thread itself; the list must be empty at the end.
        FxThreads.runAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)));
        new CustomizerModule(null).execute();
        // The module opens asynchronously, so the customizer window is polled for until it is
        // registered.
        final MainWindow builder = await(() -> (MainWindow) ActivationDialogs.getInstance().getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).findFirst().orElse(null));
        // Answers the first dialog the builder shows with its Not Now button.
        press("Not Now");
        final Compound compound = await(() -> builder.getCustomizer().getCompound());
        for (double ppm : PPM) {
            FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, -1, ppm, 1.0)));
        }
        // A second peak at 1.25 goes into cluster 0, giving 4 peaks in 3 clusters.
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, 0, 1.25, 1.0))); // the first cluster: two peaks
        assertNotNull(await(() -> compound.getClusterCount() == 3 && compound.getPeakCount() == 4 ? compound : null));
        // the same compound measured at pH 5, 6 and 7: each cluster moves by 2 per pH unit
        final Path points = Files.createDirectories(dir.resolve("points"));
        // The first peak of each cluster before any shift. It is named for pH 6 because 2.0 × (6 −
        // 6) leaves pH 6 unshifted.
        final double[] at6 = onFx(() -> new double[] { compound.getPpm(0, 0), compound.getPpm(1, 0), compound.getPpm(2, 0) });
        for (int ph = 5; ph <= 7; ph++) {
            // Each pH starts from a fresh copy of the unchanged compound, so the shifts do not
            // pile up.
            final Compound at = onFx(() -> new Compound(compound));
            at.setPhRange(new Range(0, ph));
            at.setCcid(-1L); // the details a compound is saved with
            at.setSpecFrequency(600);
            at.setComment("");
            at.setPulseSequence("noesy");
            at.setAuthor("tester");
            for (int c = 0; c < PPM.length; c++) {
                for (int p = 0; p < at.getPeakCount(c); p++) {
                    // For a peak at 1.2 ppm, this gives −0.8 at pH 5, 1.2 at pH 6 and 3.2 at pH 7.
                    at.setValueExpression(c, p, Expression.of(at.getPpm(c, p) + 2.0 * (ph - 6)));
                }
            }
            assertTrue(new CompExporter().exportTo(at, points.resolve("ph" + ph + ".xcpd")));
        }

        FxThreads.runAndWait(builder.getActions().phSensitivitiesAction::fire);
        press(Messages.phSensitivitiesSetPointsButtonText$);
        final FileChooserField files = find(FileChooserField.class, null);
        // Puts the folder in both path lists and fires the field's action, as a folder choice
        // would.
        FxThreads.runAndWait(() -> { // as the field's folder chooser hands it the folder
            files.getSelectedPaths().add(points);
            files.getSelectedPathsCopy().clear();
            files.getSelectedPathsCopy().add(points);
            files.fireEvent(new ActionEvent());
        });
        press("OK");
        press(Messages.phSensitivitiesOptimizeButtonText$);
        press(Messages.phSensitivitiesAcceptButtonText$);
        // Waits until the first peak's expression contains a parenthesis, which is taken as a
        // curve rather than a plain number.
        final String curve = await(() -> {
            final String text = compound.getValueExpression(0, 0).getText();
            return text.contains("(") ? text : null;
        });
        assertNotNull(curve, "the first peak follows its cluster's pH curve: " + onFx(() -> compound.getValueExpression(0, 0).getText()));
        // at the builder's pH (7) the first peak sits near its pH 7 point, 2 above where it was
        assertEquals(at6[0] + 2.0, onFx(() -> compound.getPpm(0, 0)), 0.5);
        assertEquals(java.util.List.of(), uncaught);
    }
}
