/*
 * Opens the Compound Builder once in evaluation mode through the launcher's module command. Each
 * job then starts from a fresh compound of three single-peak clusters at 1.2, 2.5 and 3.8 ppm. The
 * static helpers are shared with the other Builder test classes. onFx runs a call on the FX thread
 * and returns its result, and await polls a condition there for up to thirty seconds. settle waits
 * for the Builder's task queue and two FX passes, and press and dialogNodes reach into whatever
 * dialog a job opened. Most jobs fire an action or command, wait for the compound to change, then
 * undo. Exceptions the FX thread did not catch are gathered and checked after every job.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.b.commands.AddPeakCommand;
import bratenia.ccma.b.commands.peaks.AdjustPeakCenters;
import bratenia.ccma.b.commands.peaks.AdjustPeakHeightsCommand;
import bratenia.ccma.b.commands.peaks.AdjustTransform;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.clusterview.CompoundLineRoot;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.gui.commands.edit.fileimport.CompoundFileImportTask;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;
import bratenia.ccma.core.units.Unit;

import com.google.common.collect.ImmutableSortedSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The Compound Builder's jobs in evaluation mode, through the window the launcher opens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompoundBuilderJobsTest {
    /**
     * Filled by the FX thread's uncaught-exception handler while the test thread reads and clears
     * it. A copy-on-write list lets both threads use it without locking.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Set once in openInEvaluationMode. It is read by every helper and, through the static import,
     * by the other Builder test classes.
     */
    static MainWindow builder;

    /**
     * Runs the call on the FX thread and waits for it. An exception it throws is kept and fails
     * the test on the test thread through assertNull, so a returned null only ever means the call
     * itself returned null.
     */
    static <T> T onFx(final Callable<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            try { result.set(call.call()); } catch (Exception e) { failure.set(e); }
        });
        assertNull(failure.get());
        return result.get();
    }

    /**
     * Checks the condition on the FX thread every 100 ms, at most 300 times, about thirty seconds.
     * The last check is an assertion, so a timeout fails the test. An exception in the condition
     * fails at once through onFx.
     */
    static void await(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !onFx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(condition));
    }

    /** Waits for the tasks queued before it, and for what they left for the FX thread. */
    static void settle() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch counts down when the Builder's task runner reaches this no-op, after the tasks
        // queued before it.
        builder.runTask(done::countDown);
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
        // Two empty FX runs: the first lets work those tasks posted to the FX thread run, the
        // second lets run what that work posted in turn.
        FxThreads.runAndWait(() -> { });
        FxThreads.runAndWait(() -> { });
    }

    static Compound compound() {
        return onFx(() -> builder.getCustomizer().getCompound());
    }

    /**
     * Total peaks over all clusters, counted on the FX thread.
     */
    static int peaks() {
        return onFx(() -> {
            final Compound c = builder.getCustomizer().getCompound();
            int n = 0;
            for (int i = 0; i < c.getClusterCount(); i++) {
                n += c.getPeakCount(i);
            }
            return n;
        });
    }

    /** Selects as a click does; the selection lands on a later pulse. */
    static void select(final ImmutableSortedSet<Integer> clusters, final ImmutableSortedSet<ClusterIndex> peaks) throws Exception {
        // setSelection takes effect on a later pulse, so the helper waits until both sets read
        // back equal to the requested ones.
        FxThreads.runAndWait(() -> builder.getCustomizer().setSelection(clusters, peaks));
        await(() -> builder.getCustomizer().getSelectedPeaks().equals(peaks)
            && builder.getCustomizer().getSelectedClusters().equals(clusters));
    }

    /** Presses the first shown button with one of the texts in a showing window (a dialog the job opened). */
    static void press(final String... texts) throws Exception {
        // Searches every showing window, so the dialog need not be known. If several buttons
        // match, the last one found is fired.
        final AtomicReference<Button> found = new AtomicReference<>();
        await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null)
                    for (Node n : w.getScene().getRoot().lookupAll(".button"))
                        if (n instanceof Button && n.isVisible() && java.util.Arrays.asList(texts).contains(((Button) n).getText()))
                            found.set((Button) n);
            return found.get() != null;
        });
        FxThreads.runAndWait(() -> found.get().fire());
    }

    /** The nodes of a style class in the dialog a job opened. */
    static List<Node> dialogNodes(final String styleClass) throws Exception {
        // Cleared on each poll so retries don't pile up duplicates. The Builder's own stage is
        // skipped, so only nodes of other windows count.
        final List<Node> found = new java.util.ArrayList<>();
        await(() -> {
            found.clear();
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w != builder.getStage())
                    found.addAll(w.getScene().getRoot().lookupAll(styleClass));
            return !found.isEmpty();
        });
        return found;
    }

    @BeforeAll
    static void openInEvaluationMode() throws Exception {
        // A fresh temporary directory as the profile location. It is initialised before
        // Preferences reads from it.
        System.setProperty("platform.profile.location", Files.createTempDirectory("builder-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, so a
            // toolkit another class started is reused.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // Without this, JavaFX exits the toolkit when the last window closes, which would end the
        // FX thread for every later test.
        Platform.setImplicitExit(false);
        // The handler is set on the FX thread itself, so exceptions in its handlers land in
        // uncaught.
        FxThreads.runAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { uncaught.add(e); e.printStackTrace(); }));
        // Drops any context a previous class left, so activation without a license starts clean
        // and must yield evaluation mode.
        AppContext.dispose();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        assertTrue(AppContext.getInstance().isEvaluation());
        // The module is registered asynchronously, so the next step waits for it to appear.
        new CustomizerModule(null).execute();
        await(() -> ActivationDialogs.getInstance().getModules().stream()
            .anyMatch(m -> m.getDescriptor() == ModuleId.CUSTOMIZER));
        // The Builder is the module whose descriptor is CUSTOMIZER, used as a MainWindow.
        builder = onFx(() -> (MainWindow) ActivationDialogs.getInstance().getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).findFirst().get());
        // Dismisses the dialog shown on opening, by whichever of the two buttons it offers.
        press("Not Now", "OK");
        await(() -> builder.getCustomizer().getCompound() != null);
    }

    /** Each job starts from a new compound with three single-peak clusters. */
    @BeforeEach
    void newCompoundWithThreePeaks() throws Exception {
        // Lets the previous job's queued edits finish first. Otherwise they could land on the new
        // compound.
        settle(); // the last job's queued edits have run and been recorded
        final Compound before = compound();
        // Clearing the dirty flag means New replaces the old compound without asking to save it.
        FxThreads.runAndWait(() -> builder.getCustomizer().setDirty(false)); // the last job's compound is given up
        FxThreads.runAndWait(() -> builder.getActions().newFileAction.fire());
        // Waits for a different, non-null compound. It must start with no peaks.
        await(() -> builder.getCustomizer().getCompound() != before && builder.getCustomizer().getCompound() != null);
        assertEquals(0, peaks());
        // Cluster index −1 gives each peak a cluster of its own, as the three-cluster check in
        // openShowsTheWindowAndAddsPeaksAsClusters confirms. Every height is 1.0.
        for (double ppm : new double[] {1.2, 2.5, 3.8}) {
            FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, -1, ppm, 1.0)));
        }
        await(() -> peaks() == 3);
    }

    @AfterEach
    void noErrorsOnTheFxThread() {
        // Copied, then cleared before asserting, so one job's errors are reported once and don't
        // fail the next job. The list comparison prints the throwables.
        final List<Throwable> seen = List.copyOf(uncaught);
        uncaught.clear();
        assertEquals(List.of(), seen);
    }

    @Test
    void openShowsTheWindowAndAddsPeaksAsClusters() {
        assertTrue(onFx(() -> builder.getWindow().isShowing()));
        assertEquals(3, onFx(() -> compound().getClusterCount()));
        // Adding peaks marks the new compound modified.
        assertTrue(onFx(() -> builder.getCustomizer().isDirty()));
    }

    @Test
    void removePeaksRemovesTheSelectedOnesAndUndoBringsThemBack() throws Exception {
        // Peaks in clusters 0 and 2 only, with no cluster selected. One peak should remain.
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(0, 0), new ClusterIndex(2, 0)));
        FxThreads.runAndWait(() -> builder.getActions().removePeaksAction.fire());
        await(() -> peaks() == 1);
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> peaks() == 3);
    }

    @Test
    void groupPeaksPutsTheSelectedPeaksInOneCluster() throws Exception {
        // Grouping the peaks of clusters 0 and 1 leaves two clusters and keeps all three peaks.
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(0, 0), new ClusterIndex(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().groupPeaksAction.fire());
        await(() -> compound().getClusterCount() == 2);
        assertEquals(3, peaks());
    }

    @Test
    void editPeaksSetsCenterAndAmplitudeOfTheSelectedPeak() throws Exception {
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().editPeaksAction.fire());
        // The fields come in the order centre, amplitude, width.
        final List<Node> fields = dialogNodes(".text-field"); // center, amplitude, width
        FxThreads.runAndWait(() -> {
            ((TextField) fields.get(0)).setText("2.7");
            ((TextField) fields.get(1)).setText("0.5");
        });
        press("OK");
        // Exact comparison holds because the values come straight from the parsed text.
        await(() -> compound().getPpm(1, 0) == 2.7 && compound().getPeakHeight(1, 0) == 0.5);
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        // Undo restores the centre the setup gave: 2.5 ppm.
        await(() -> compound().getPpm(1, 0) == 2.5);
    }

    @Test
    void aCenterSetToAnExpressionOfThePhIsKeptAsEntered() throws Exception {
        final Expression center = Expression.of("2.5+0.1*(ph-7)");
        FxThreads.runAndWait(() -> builder.executeCommand(AdjustPeakCenters.fromCenters(builder, java.util.Map.of(new ClusterIndex(1, 0), center))));
        // The centre must read back as the same expression, not as a number computed from it.
        await(() -> center.equals(compound().getClusterCenter(new ClusterIndex(1, 0))));
    }

    @Test
    void nudgingUpByTheSelectedPeaksHeightDoublesItAndKeepsItsCenterAndWidth() throws Exception {
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        // The selection shape's position is used as the step. The checks below need that step to
        // take the peak's height from 1.0 to 2.0 while its width and centre stay.
        FxThreads.runAndWait(() -> { // as PeakShiftShortcut nudges the selected peaks up
            final OverlayLinesCustomizer over = builder.getOverlayCustomizer();
            final double top = new CompoundSelectionShape(over.getCompound(), over.getSpectralAxis(), over.getSelectedPeaks(), false).getPosition();
            builder.executeCommand(AdjustPeakHeightsCommand.fromWeights(builder, PhaseUtils.normalizedWeights(over.getCompound(), over.getSelectedPeaks()), top, true));
        });
        // Waits for any change first, then checks the exact value with a tolerance.
        await(() -> compound().getPeakHeight(1, 0) != 1.0);
        assertEquals(2.0, onFx(() -> compound().getPeakHeight(1, 0)), 1e-3);
        assertEquals(1.0, onFx(() -> compound().getPeakWidth(1, 0)), 1e-3);
        assertEquals(2.5, onFx(() -> compound().getPpm(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getPeakHeight(1, 0) == 1.0);
    }

    @Test
    void editPeaksScalesTheHeightsOfSeveralPeaksToTheAmplitudeEntered() throws Exception {
        final List<Node> fields = editTwoPeaksOnTheOverlay();
        FxThreads.runAndWait(() -> ((TextField) fields.get(1)).setText("500"));
        // If OK is disabled, Cancel closes the dialog before the assertion fails, so the dialog
        // doesn't stay open for the next jobs.
        final boolean refused = onFx(() -> okDisabled(fields));
        press(refused ? "Cancel" : "OK");
        assertFalse(refused, "amplitude 500 refused");
        await(() -> compound().getPeakHeight(0, 0) != 1.0);
        // The shown amplitude is 5/3, so the factor is 500 / (5/3) = 300. Height 1 becomes 300,
        // and the height-2 peak in cluster 3 becomes 600.
        assertEquals(300.0, onFx(() -> compound().getPeakHeight(0, 0)), 1e-3); // each height times 500 / (5/3)
        assertEquals(600.0, onFx(() -> compound().getPeakHeight(3, 0)), 1e-3);
    }

    @Test
    void editPeaksGivesSeveralPeaksWithoutHeightTheAmplitudeEntered() throws Exception {
        // Two zero-height peaks in new clusters 3 and 4. Cluster 4's width is then set to 2.0 so
        // the two widths differ.
        for (double ppm : new double[] {4.4, 4.9}) {
            FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, -1, ppm, 0.0)));
        }
        await(() -> peaks() == 5);
        FxThreads.runAndWait(() -> builder.getCustomizer().getCompound().setClusterWidth(new ClusterIndex(4, 0), Expression.of(2.0)));
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(3, 0), new ClusterIndex(4, 0)));
        FxThreads.runAndWait(() -> builder.getActions().editPeaksAction.fire());
        final List<Node> fields = dialogNodes(".text-field"); // center, amplitude 0, width empty (they differ)
        FxThreads.runAndWait(() -> ((TextField) fields.get(1)).setText("0.5"));
        press("OK");
        // With no heights to scale, both peaks take the amplitude as it was entered.
        await(() -> compound().getPeakHeight(3, 0) == 0.5 && compound().getPeakHeight(4, 0) == 0.5);
    }

    @Test
    void editPeaksRefusesAnAmplitudeThatTakesAHeightOver5000() throws Exception {
        final List<Node> fields = editTwoPeaksOnTheOverlay();
        final Callable<Boolean> refused = () -> okDisabled(fields);
        // The factor is 4166 / (5/3) = 2499.6, so height 2 becomes 4999.2, just under 5000. For
        // 4200 the factor is 2520, giving 5040, which is over.
        FxThreads.runAndWait(() -> ((TextField) fields.get(1)).setText("4166")); // height 2 becomes 4999.2
        final boolean under = onFx(refused);
        FxThreads.runAndWait(() -> ((TextField) fields.get(1)).setText("4200")); // height 2 becomes 5040
        final boolean over = onFx(refused);
        // Cancel in both cases, so the compound is left unchanged. The asserts come after the
        // dialog has closed.
        press("Cancel");
        assertFalse(under, "amplitude 4166 refused");
        assertTrue(over, "amplitude 4200 accepted");
    }

    /** Adds a peak of height 2 on the overlay's axis, selects it with the height-1 peak and opens Edit Peaks. @return its text fields */
    private List<Node> editTwoPeaksOnTheOverlay() throws Exception {
        // The overlay is added only if it isn't already there. The new peak at 5.0 ppm with height
        // 2 becomes cluster 3.
        overlay(); // an axis whose point and SI scales differ
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, -1, 5.0, 2.0)));
        await(() -> peaks() == 4);
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(0, 0), new ClusterIndex(3, 0)));
        FxThreads.runAndWait(() -> builder.getActions().editPeaksAction.fire());
        return dialogNodes(".text-field"); // center, amplitude (heights 1 and 2 by area: 5/3), width
    }

    /**
     * The OK button is looked up in the dialog's scene, reached through the amplitude field.
     */
    private static boolean okDisabled(final List<Node> fields) {
        return fields.get(1).getScene().getRoot().lookupAll(".button").stream()
            .anyMatch(n -> "OK".equals(((Button) n).getText()) && n.isDisabled());
    }

    @Test
    void importReadsASimulationAsTheCompound() throws Exception {
        // Resolved against the working directory the tests run in.
        final Path xss = Path.of("resources/welcome/simulation.xss").toAbsolutePath();
        FxThreads.runAndWait(() -> builder.execute(new CompoundFileImportTask(builder, new CommandArguments(xss))));
        press(MessageDialog.NO_BUTTON_NAME); // the modified compound is not saved
        final List<Node> radios = dialogNodes(".radio-button"); // a spectrum's environment, or the default
        // The second radio is the default environment rather than a spectrum's.
        FxThreads.runAndWait(() -> ((RadioButton) radios.get(1)).fire());
        press("OK");
        await(() -> "simulation".equals(compound().getName()) && peaks() > 0);
        // The frequency comes from the imported file, not the compound it replaced.
        assertEquals(800.0, compound().getFrequency());
        // Each peak must lie within 0.05 ppm of its own cluster's centre, so no cluster holds a
        // line of the other multiplet.
        for (int c = 0; c < compound().getClusterCount(); c++) // a triplet at 1.18 ppm, a quartet at 3.65 ppm: no line of the other group
            for (int p = 0; p < compound().getPeakCount(c); p++)
                assertEquals(compound().getPeakCenter(c), compound().getPpm(c, p), 0.05);
    }

    @Test
    void importReadsTheSnapshotOfAnAlbum(@TempDir Path dir) throws Exception {
        // An album written by the reader test's helper into the temporary directory.
        final Path cca = bratenia.ccma.album.compound.CompoundAlbumReaderTest.lactateAlbum(dir);
        FxThreads.runAndWait(() -> builder.execute(new CompoundFileImportTask(builder, new CommandArguments(cca))));
        press(MessageDialog.NO_BUTTON_NAME);
        final List<Node> radios = dialogNodes(".radio-button");
        FxThreads.runAndWait(() -> ((RadioButton) radios.get(1)).fire());
        press("OK");
        // Lactate arrives as one cluster of two peaks whose mean position is 1.33 ppm.
        await(() -> "Lactate".equals(compound().getName()) && peaks() == 2);
        // settle first, so the dirty flag read below is the one left after the import's last
        // queued step.
        settle();
        assertTrue(onFx(() -> builder.getCustomizer().isDirty()), "an imported compound is not saved yet");
        assertEquals(1, onFx(() -> compound().getClusterCount()));
        assertEquals(1.33, onFx(() -> (compound().getPpm(0, 0) + compound().getPpm(0, 1)) / 2), 1e-4);
    }

    /**
     * Searches the labels of every showing window.
     */
    private static boolean showingLabel(final String text) {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null).flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
            .anyMatch(n -> n instanceof javafx.scene.control.Label && text.equals(((javafx.scene.control.Label) n).getText()));
    }

    @Test
    void theSnapshotChooserOfAnAlbumShowsAloneWithoutTheProgressWindow(@TempDir Path dir) throws Exception {
        // The extra argument to the album helper makes this import reach the snapshot chooser.
        final Path cca = bratenia.ccma.album.compound.CompoundAlbumReaderTest.lactateAlbum(dir, "7.5");
        // With nothing to save, no save question comes before the environment choice.
        FxThreads.runAndWait(() -> builder.getCustomizer().setDirty(false));
        FxThreads.runAndWait(() -> builder.execute(new CompoundFileImportTask(builder, new CommandArguments(cca))));
        final List<Node> radios = dialogNodes(".radio-button");
        FxThreads.runAndWait(() -> ((RadioButton) radios.get(1)).fire());
        press("OK");
        await(() -> showingLabel(bratenia.ccma.messages.CommonMessages.selectSnapshotDialogLabelText$)); // the snapshot chooser
        // Read while the chooser is showing and asserted only after Cancel, so a failure leaves no
        // dialog open.
        final boolean progress = onFx(() -> showingLabel(Messages.importCompoundFileSimulatingText$));
        press(MessageDialog.CANCEL_BUTTON_NAME);
        assertFalse(progress, "the progress window shows behind the snapshot chooser");
    }

    @Test
    void undoingTwoMergedNudgesPutsBackTheTransformBoundTheSecondStretched() throws Exception {
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().defaultTransformWindowsSelectedAction.fire());
        // The default window for a peak at 2.5 ppm, which the action must produce.
        final Range before = AdjustTransform.toleranceRange(2.5);
        await(() -> before.equals(compound().getTransformRange(1)));
        // The tolerance converted from ppm to points, the unit the drag command takes.
        final double pts = onFx(() -> builder.getOverlayLinesCustomizer().getAxis().convertAxisDelta(Unit.PPM, Unit.PTS, AdjustTransform.tolerance));
        // The first nudge is a tenth of the tolerance, the second twice it. The last argument is
        // true only for the first nudge.
        for (final double nudge : new double[] {pts / 10, 2 * pts}) { // the second, merged into the first, moves the peak out of its window
            FxThreads.runAndWait(() -> builder.executeCommand(AdjustPeakCenters.fromDrag(builder, java.util.Set.of(new ClusterIndex(1, 0)),
                new javafx.geometry.Point2D(0, Double.NaN), new javafx.geometry.Point2D(nudge, Double.NaN), nudge != 2 * pts)));
            settle();
        }
        // The second nudge must have moved the window, or the Undo check below would be empty.
        assertNotEquals(before, onFx(() -> compound().getTransformRange(1)));
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getPeakCenter(1) == 2.5);
        // One Undo must restore both the centre and the window the merged nudges changed.
        assertEquals(before, onFx(() -> compound().getTransformRange(1)));
    }

    @Test
    void transformWindowsAreClearedAndRestoredAroundThePeak() throws Exception {
        // Cluster 1 selected with no peaks, so the action works on the cluster's window.
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of());
        FxThreads.runAndWait(() -> builder.getActions().clearSelectedTransformWindowsAction.fire());
        final double center = onFx(() -> compound().getPeakCenter(1));
        final Range around = AdjustTransform.toleranceRange(center);
        // Clearing must leave something other than the default window, and Restore must bring back
        // exactly the range toleranceRange gives for the peak's centre.
        await(() -> !around.equals(compound().getTransformRange(1)));
        FxThreads.runAndWait(() -> builder.getActions().defaultTransformWindowsSelectedAction.fire());
        await(() -> around.equals(compound().getTransformRange(1)));
    }

    @Test
    @Order(1) // runs first: each job after it starts with New, which this one once left blocked
    void manageClusterIdsMovesAClusterDown() throws Exception {
        // A second peak in cluster 0 at 1.25 ppm becomes index (0, 1).
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, 0, 1.25, 1.0)));
        await(() -> peaks() == 4);
        // Cluster 0's centre before the move; after the move it must be cluster 1's.
        final double first = onFx(() -> compound().getPeakCenter(0));
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(0, 1))); // a peak the new order moves
        FxThreads.runAndWait(() -> builder.getActions().manageClusterIDsAction.fire());
        final AtomicReference<javafx.scene.control.ListView<?>> list = new AtomicReference<>();
        // The list of the dialog that just opened, looked for outside the Builder's stage.
        await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w != builder.getStage())
                    for (Node n : w.getScene().getRoot().lookupAll(".list-view"))
                        list.set((javafx.scene.control.ListView<?>) n);
            return list.get() != null;
        });
        FxThreads.runAndWait(() -> {
            // The first row is selected, and the second button without text is fired as the
            // move-down arrow.
            list.get().getSelectionModel().select(0);
            final List<Button> arrows = new java.util.ArrayList<>();
            for (Node n : list.get().getScene().getRoot().lookupAll(".button"))
                if (n instanceof Button && "".equals(((Button) n).getText()))
                    arrows.add((Button) n);
            arrows.get(1).fire();
        });
        press("OK");
        await(() -> compound().getPeakCenter(1) == first);
        final OverlayLinesCustomizer over = builder.getCustomizer();
        // A change still open while the Undo runs. The Undo must not end it.
        FxThreads.runAndWait(() -> over.beginChange("drag")); // an input still in progress while the undo runs
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getPeakCenter(0) == first);
        settle();
        // Read after settle so the Undo's queued work has run, and read before endChange closes
        // the change opened above.
        final boolean busy = onFx(over::isBusy);
        FxThreads.runAndWait(() -> over.endChange("drag"));
        assertTrue(busy, "the undo ends no change it did not begin");
    }

    @Test
    void aSavedCompoundReopensWithItsPeaksThenFromTheRecentFiles(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("three.xcpd");
        FxThreads.runAndWait(() -> {
            // Set on the FX thread before saving, as a file needs them.
            compound().setName("three"); // the details a file needs, as the compound details dialog sets them
            compound().setSpecFrequency(600.0);
            builder.getCustomizer().setFile(new DocumentFile(file, true)); // a file on disk: saved without asking
            builder.getActions().saveFileAction.fire();
        });
        // The file exists and the compound is no longer modified, so New below asks nothing.
        await(() -> Files.exists(file) && !builder.getCustomizer().isDirty());
        FxThreads.runAndWait(() -> builder.getActions().newFileAction.fire());
        await(() -> peaks() == 0);
        FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments(file))));
        await(() -> peaks() == 3);
        assertEquals(2.5, onFx(() -> compound().getPpm(1, 0)));
        // Opening a file makes it the compound's document file.
        assertEquals(file, onFx(() -> builder.getCustomizer().getFile().getPath()));

        FxThreads.runAndWait(() -> builder.getActions().newFileAction.fire());
        await(() -> peaks() == 0);
        final AtomicReference<javafx.scene.control.MenuItem> recent = new AtomicReference<>();
        // Looks through each menu of the Builder's menu bar for the recent-files menu and an item
        // naming the saved file.
        await(() -> { // File > Open Recent > the file
            for (Node bar : builder.getStage().getScene().getRoot().lookupAll(".menu-bar"))
                for (javafx.scene.control.Menu menu : ((javafx.scene.control.MenuBar) bar).getMenus())
                    for (javafx.scene.control.MenuItem item : menu.getItems())
                        if (item instanceof bratenia.ccma.ui.widgets.RecentFilesMenu)
                            ((javafx.scene.control.Menu) item).getItems().stream()
                                .filter(i -> i.getText() != null && i.getText().contains("three.xcpd")).findFirst().ifPresent(recent::set);
            return recent.get() != null;
        });
        // Firing that item must reopen the three peaks.
        FxThreads.runAndWait(() -> recent.get().fire());
        await(() -> peaks() == 3);
    }

    @Test
    void compoundDetailsSetTheNameAndFrequency() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().compoundDetailsAction.fire());
        final List<Node> fields = dialogNodes(".text-field");
        FxThreads.runAndWait(() -> { // the details tab: name (shown as the compound's), author, magnet frequency; typed, then Enter
            // The name field is the one showing the compound's current name. The frequency field
            // is two after it, and an ActionEvent commits each field as Enter would.
            final int name = fields.indexOf(fields.stream().filter(f -> compound().getName().equals(((TextField) f).getText())).findFirst().get());
            ((TextField) fields.get(name)).setText("Lactate");
            fields.get(name).fireEvent(new javafx.event.ActionEvent());
            ((TextField) fields.get(name + 2)).setText("600");
            fields.get(name + 2).fireEvent(new javafx.event.ActionEvent());
        });
        press("OK");
        // After a new name the dialog asks about the UUID, and No is the answer given.
        press(MessageDialog.NO_BUTTON_NAME); // a new name, the same UUID?
        await(() -> "Lactate".equals(compound().getName()) && compound().getFrequency() == 600.0);
        // Changing the details must leave the peaks alone.
        assertEquals(3, peaks());
    }

    @Test
    void compoundDetailsKeepAFrequencyChangedAlone() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().compoundDetailsAction.fire());
        final List<Node> fields = dialogNodes(".text-field");
        FxThreads.runAndWait(() -> { // the magnet frequency, two fields after the name
            // Only the frequency changes. The name is found just to locate the field two after it.
            final int name = fields.indexOf(fields.stream().filter(f -> compound().getName().equals(((TextField) f).getText())).findFirst().get());
            ((TextField) fields.get(name + 2)).setText("600");
            fields.get(name + 2).fireEvent(new javafx.event.ActionEvent());
        });
        press("OK");
        await(() -> compound().getFrequency() == 600.0);
    }

    @Test
    void closingAModifiedCompoundWithoutSavingLeavesNone() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().closeFileAction.fire());
        // No to saving closes the compound without writing it.
        press(MessageDialog.NO_BUTTON_NAME);
        await(() -> builder.getCustomizer().getCompound() == null && !builder.getCustomizer().isDirty());
        // The undo history goes with the closed compound.
        assertTrue(onFx(() -> builder.getActions().undoAction.isDisabled()), "the closed compound's edits are not offered for undo");
    }

    @Test
    void openRecentIsOfferedWithoutACompound() throws Exception {
        // Not modified, so Close closes at once without a question.
        FxThreads.runAndWait(() -> builder.getCustomizer().setDirty(false));
        FxThreads.runAndWait(() -> builder.getActions().closeFileAction.fire());
        await(() -> builder.getCustomizer().getCompound() == null);
        // Returns the enabled state of the first recent-files menu found, or false if there is
        // none yet.
        await(() -> { // File > Open Recent can open the first file
            for (Node bar : builder.getStage().getScene().getRoot().lookupAll(".menu-bar"))
                for (javafx.scene.control.Menu menu : ((javafx.scene.control.MenuBar) bar).getMenus())
                    for (javafx.scene.control.MenuItem item : menu.getItems())
                        if (item instanceof bratenia.ccma.ui.widgets.RecentFilesMenu)
                            return !item.isDisable();
            return false;
        });
    }

    /** Overlays the welcome spectrum (a triplet at 1.18 ppm, a quartet at 3.65 ppm) as the welcome dialog links it. */
    static void overlay() throws Exception {
        // Adds the overlay only once per window. Later calls just confirm there is one.
        if (onFx(() -> builder.getCustomizer().getOverlayModel().getCount()) == 0) {
            final Path cnx = Path.of("resources/welcome/overlay.cnx").toAbsolutePath();
            FxThreads.runAndWait(() -> builder.execute(new bratenia.ccma.overlay.AddOverlayTask(builder, cnx)));
            // Answers No to taking the overlay's details, so the compound keeps its own.
            press(MessageDialog.NO_BUTTON_NAME); // its frequency is not the new compound's: keep the compound's details
        }
        // Exactly one overlay, whether it was just added or already there.
        await(() -> builder.getCustomizer().getOverlayModel().getCount() == 1);
    }

    @Test
    void generateClusterFitsTheOverlayLinesOfTheRegionAsANewCluster() throws Exception {
        overlay();
        // With no region set, generating has nothing to work from and must be disabled.
        FxThreads.runAndWait(() -> builder.getCustomizer().setRegionInUnits(null, null));
        settle();
        assertTrue(onFx(() -> builder.getActions().generateClusterAction.isDisabled()), "no region: nothing to generate from");
        // 1.25 to 1.1 ppm, given high to low, covers the triplet at 1.18 ppm.
        FxThreads.runAndWait(() -> builder.getCustomizer().setRegionInUnits(new Range(1.25, 1.1), bratenia.ccma.core.units.Unit.PPM));
        await(() -> !builder.getActions().generateClusterAction.isDisabled());
        FxThreads.runAndWait(() -> builder.getActions().generateClusterAction.fire());
        // The generated cluster is the fourth, index 3.
        await(() -> compound().getClusterCount() == 4);
        final int n = onFx(() -> compound().getPeakCount(3));
        assertTrue(n >= 2, "peaks: " + n);
        for (int p = 0; p < n; p++) {
            final double ppm = compound().getPpm(3, p);
            // Every fitted peak must lie on the triplet, between 1.16 and 1.20 ppm.
            assertTrue(ppm > 1.16 && ppm < 1.20, "peak at " + ppm);
        }
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getClusterCount() == 3);
    }

    @Test
    void optimizePeaksMovesTheSelectedPeakOntoTheOverlayLine() throws Exception {
        overlay();
        // Cluster 3's peak at 1.182 ppm, close to the line at 1.1799.
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, -1, 1.182, 0.2))); // beside the triplet's middle line, 1.1799 ppm; height 0.2 SI, width 1 sw
        await(() -> peaks() == 4);
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(3, 0)));
        await(() -> !builder.getActions().optimizePeaksAction.isDisabled());
        FxThreads.runAndWait(() -> builder.getActions().optimizePeaksAction.fire());
        await(() -> compound().getPpm(3, 0) != 1.182);
        final double ppm = onFx(() -> compound().getPpm(3, 0));
        // The peak must land within 0.001 ppm of the line.
        assertTrue(Math.abs(ppm - 1.1799) < 0.001, "peak at " + ppm);
        assertEquals(1.2, onFx(() -> compound().getPeakWidth(3, 0)), 0.1); // the line's width at half height and height, as generate cluster fits them
        assertEquals(0.44, onFx(() -> compound().getPeakHeight(3, 0)), 0.02);
        // The unselected peak in cluster 0 stays at 1.2 ppm.
        assertEquals(1.2, onFx(() -> compound().getPpm(0, 0)));
        // The Undo entry carries the optimize step's own name.
        assertEquals(Messages.optimizePeaksUndoMenuName$, onFx(() -> builder.getActions().undoAction.getText()));
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getPpm(3, 0) == 1.182);
    }

    @Test
    void cancellingCompoundDetailsKeepsTheCompound() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().compoundDetailsAction.fire());
        // Cancel must close the details dialog without touching the compound.
        press(MessageDialog.CANCEL_BUTTON_NAME);
        settle();
        assertNotNull(compound());
        assertEquals(3, peaks());
    }

    @Test
    void aCancelledEditLeavesNoUndoStep() throws Exception {
        FxThreads.runAndWait(() -> builder.getActions().manageClusterIDsAction.fire());
        // The dialog is cancelled, so the last undo step is still the setup's third added peak.
        press(MessageDialog.CANCEL_BUTTON_NAME);
        settle();
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire()); // undoes the last peak added
        // A single Undo removes that peak and leaves two, which shows the cancelled dialog
        // recorded no step of its own.
        await(() -> peaks() == 2);
    }

    @Test
    void choosingOnePeakInThePeaksListSelectsIt() throws Exception {
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of());
        // The peaks list is the list view whose class's simple name is ClusterPeakList.
        final javafx.scene.control.ListView<?> list = onFx(() -> (javafx.scene.control.ListView<?>) builder.getStage().getScene().getRoot()
            .lookupAll(".list-view").stream().filter(n -> n.getClass().getSimpleName().equals("ClusterPeakList")).findFirst().get());
        // Cluster 1 holds one peak, so the list holds one item.
        await(() -> list.getItems().size() == 1);
        FxThreads.runAndWait(() -> list.getSelectionModel().select(0));
        await(() -> builder.getCustomizer().getSelectedPeaks().equals(ImmutableSortedSet.of(new ClusterIndex(1, 0))));
    }

    @Test
    void undoingAPeakAddedToAClusterKeepsTheOtherSelectedPeak() throws Exception {
        // Adding to cluster 0 makes the added peak the last undo step.
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, 0, 1.25, 1.0)));
        await(() -> peaks() == 4);
        select(ImmutableSortedSet.of(), ImmutableSortedSet.of(new ClusterIndex(2, 0)));
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> peaks() == 3);
        settle();
        // Undoing the addition in cluster 0 must leave the selection of peak (2, 0) as it was.
        assertEquals(ImmutableSortedSet.of(new ClusterIndex(2, 0)), onFx(() -> builder.getCustomizer().getSelectedPeaks()));
    }

    @Test
    void aClickInAddPeaksModeAddsAPeakThere() throws Exception {
        // Fired again after the click to leave adding mode, so the next jobs start outside it.
        FxThreads.runAndWait(() -> builder.getActions().addPeakAction.fire());
        await(() -> builder.getCustomizer().isAddingMode());
        final double ppm = onFx(() -> {
            final CompoundLineRoot graph = builder.getCompoundLineRoot();
            final double x = graph.getWidth() * 0.3, y = graph.getHeight() * 0.5;
            final javafx.geometry.Point2D scene = graph.localToScene(x, y), screen = graph.localToScreen(x, y);
            // A primary-button click marked as still since the press. It has no pick result and
            // lands at 30% of the plot's width and half its height.
            graph.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, scene.getX(), scene.getY(), screen.getX(), screen.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null));
            // The expected ppm is computed the same way the plot maps that local point.
            return builder.getCustomizer().getSpectralAxis().convertAxisUnit(bratenia.ccma.core.units.Unit.PTS, bratenia.ccma.core.units.Unit.PPM,
                graph.toDataPoint(new javafx.geometry.Point2D(x, y)).getX());
        });
        await(() -> peaks() == 4);
        FxThreads.runAndWait(() -> builder.getActions().addPeakAction.fire());
        // The new peak forms cluster 3 at the clicked ppm, within 0.001.
        assertEquals(ppm, onFx(() -> compound().getPpm(3, 0)), 1e-3);
    }

    /** Writes the compound as Save does, with the details a file needs. */
    private static Path saved(final Path file) {
        // The name and frequency a file needs. Clearing the dirty flag lets a later Open replace
        // the compound without a question.
        FxThreads.runAndWait(() -> {
            compound().setName("saved");
            compound().setSpecFrequency(600.0);
            builder.getCustomizer().setDirty(false);
        });
        // Written with CompExporter directly, without Save's dialogs.
        assertTrue(new CompExporter().exportTo(compound(), file));
        return file;
    }

    @Test
    void theNotesOfTheDetailsAreKeptAsTheFilesComment(@TempDir Path dir) throws Exception {
        FxThreads.runAndWait(() -> compound().setNotes("made for the test")); // as the details' notes set them
        final Path file = saved(dir.resolve("noted.xcpd"));
        final Compound before = compound();
        FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments(file))));
        // Waits for a new compound, so the notes read below come from the file.
        await(() -> compound() != before && compound() != null);
        assertEquals("made for the test", onFx(() -> compound().getNotes()));
    }

    @Test
    void openingAChosenFileMakesItTheCompoundsFile(@TempDir Path dir) throws Exception {
        final Path file = saved(dir.resolve("chosen.xcpd"));
        // Returning the file from choosePath stands in for the file dialog of File > Open.
        FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments()) {
            @Override
            protected Path choosePath() {
                return file; // the file the user picks in File > Open
            }
        }));
        // The chosen file becomes the compound's document file.
        await(() -> builder.getCustomizer().getFile() != null && file.equals(builder.getCustomizer().getFile().getPath()));
    }

    @Test
    void newAsksBeforeReplacingAModifiedCompound() throws Exception {
        final Compound before = compound();
        FxThreads.runAndWait(() -> builder.getActions().newFileAction.fire());
        // Cancel to the save question must keep the modified compound.
        press(MessageDialog.CANCEL_BUTTON_NAME);
        settle();
        // The very same compound instance remains.
        assertSame(before, compound());
    }

    @Test
    void theTransformDialogSuggestsAWindowAroundAClusterWithoutOne() throws Exception {
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().clearSelectedTransformWindowsAction.fire());
        // The window must be cleared before the dialog opens, so the dialog sees a cluster without
        // one.
        await(() -> !compound().getTransformRange(1).isBounded());
        FxThreads.runAndWait(() -> builder.getActions().editTransformWindowAction.fire());
        // The first radio is "no window", the second "limit to".
        final List<Node> radios = dialogNodes(".radio-button"); // no window, limit to
        final List<Node> fields = dialogNodes(".text-field");
        final boolean noWindow = onFx(() -> ((RadioButton) radios.get(0)).isSelected());
        // Values are read before Cancel closes the dialog.
        final String lower = onFx(() -> ((TextField) fields.get(0)).getText());
        final String upper = onFx(() -> ((TextField) fields.get(1)).getText());
        press(MessageDialog.CANCEL_BUTTON_NAME);
        assertTrue(noWindow);
        // The suggested window for 2.5 ppm is about 2.4 to 2.6.
        assertEquals(2.4, Double.parseDouble(lower), 0.01);
        assertEquals(2.6, Double.parseDouble(upper), 0.01);
    }

    @Test
    void savingIsRefusedWithoutActivation(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("refused.xcpd");
        // After dispose, the context is no longer activated.
        AppContext.dispose();
        try {
            assertFalse(AppContext.getInstance().isActivated());
            // Without activation, no save task is created.
            assertNull(onFx(() -> builder.createSaveTask()));
            FxThreads.runAndWait(() -> {
                builder.getCustomizer().setFile(new DocumentFile(file, false));
                builder.getActions().saveFileAction.fire();
            });
            // The message that refuses the save is dismissed with OK.
            press("OK");
            assertFalse(Files.exists(file));
        } finally {
            // Re-activates in evaluation mode so the following jobs can save again.
            AppContext.dispose();
            AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        }
    }

    /** A simulation file of uncoupled definitions of the protons given, 1 ppm apart from 4.1 ppm. */
    static Path simulationFile(final Path file, final int... protons) {
        final bratenia.ccma.model.Simulation sim = new bratenia.ccma.model.Simulation();
        // One definition per entry of protons, at 4.1 + d ppm. For protons (1, 1, 1) that gives
        // 4.1, 5.1 and 6.1 ppm.
        for (int d = 0; d < protons.length; d++)
            sim.insertDefinition(0, d, protons[d], 4.1 + d, 1.0);
        assertTrue(new bratenia.ccma.simulation.io.SimulationReader().writeFile(sim, file));
        return file;
    }

    /** Imports the file over the modified compound (not saved) in the default spectral environment. */
    static void importFile(final Path file) throws Exception {
        FxThreads.runAndWait(() -> builder.execute(new CompoundFileImportTask(builder, new CommandArguments(file))));
        // No to saving the modified compound. The caller must leave the compound dirty, or this
        // press waits for a button that never comes.
        press(MessageDialog.NO_BUTTON_NAME);
        final List<Node> radios = dialogNodes(".radio-button");
        // The second radio chooses the default environment.
        FxThreads.runAndWait(() -> ((RadioButton) radios.get(1)).fire());
        press("OK");
    }

    /**
     * Joins the text of every Text node in the showing windows and collapses whitespace, so a
     * message wrapped across lines still matches as one string.
     */
    private static String shownTexts() {
        final StringBuilder texts = new StringBuilder();
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null)
                for (Node n : w.getScene().getRoot().lookupAll("*"))
                    if (n instanceof javafx.scene.text.Text)
                        texts.append(((javafx.scene.text.Text) n).getText());
        return texts.toString().replaceAll("\\s+", " ");
    }

    @Test
    void importingMoreSpinsThanCanBeSimulatedTellsTheLimit(@TempDir Path dir) throws Exception {
        // Two definitions of six protons each, twelve spins in all.
        importFile(simulationFile(dir.resolve("twelve.xss"), 6, 6));
        // The expected message names the file and MAX_SPINS, formatted as the dialog shows it.
        await(() -> shownTexts().contains(bratenia.ccma.messages.CommonMessages.printf(
            bratenia.ccma.messages.CommonMessages.openDocumentTooManySpinsText$, "twelve.xss", bratenia.ccma.model.Simulation.MAX_SPINS)));
        press("OK");
        settle();
        // The refused import leaves the three-peak compound in place.
        assertEquals(3, peaks());
    }

    @Test
    void theLaunchersCompoundBuilderShowsTheOpenOneUnchanged() throws Exception {
        final Compound before = compound();
        // Runs the launcher's command a second time while the Builder is open.
        new CustomizerModule(null).execute();
        FxThreads.runAndWait(() -> { }); // the command shows the module on the FX thread
        settle();
        assertSame(before, compound());
        // Still exactly one Builder module, showing the same compound as before.
        assertEquals(1, onFx(() -> ActivationDialogs.getInstance().getModules().stream().filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).count()));
    }

    private static double ppmAt(final javafx.geometry.Point2D pixel) {
        // Converts a plot pixel into points and then into ppm through the spectrum axis.
        return builder.getCustomizer().getSpectrumAxis().ptsToPpm(builder.getCompoundLineRoot().toPointCoordinates(pixel).getX());
    }

    @Test
    void draggingTheSelectedClustersMarkerMovesItWithTheMouseAsOneUndoStep() throws Exception {
        // A second peak in cluster 1 at 2.6 ppm, so the cluster holds two peaks.
        FxThreads.runAndWait(() -> builder.executeCommand(new AddPeakCommand(builder, 1, 2.6, 1.0))); // more peaks than clusters
        await(() -> peaks() == 4);
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0), new ClusterIndex(1, 1)));
        final bratenia.ccma.widget.Presenter marker = onFx(() -> (bratenia.ccma.widget.Presenter) builder.getCompoundLineRoot().getItems().stream()
            .filter(w -> "SelectedClusterRangeOverlay".equals(w.getClass().getSimpleName())).findFirst().get());
        final javafx.geometry.Point2D from = new javafx.geometry.Point2D(300, 50), via = new javafx.geometry.Point2D(320, 50),
            to = new javafx.geometry.Point2D(340, 50);
        // The ppm shift the 40 px drag should give the cluster.
        final double moved = onFx(() -> ppmAt(to) - ppmAt(from));
        assertTrue(moved < 0, "to the right is to lower ppm");
        final AtomicReference<Object> state = new AtomicReference<>();
        // All three calls run in one FX turn, before any queued edit has run. The moves must still
        // add up when they run later.
        FxThreads.runAndWait(() -> { // a press and two steps, quicker than the steps run
            for (javafx.geometry.Point2D[] step : new javafx.geometry.Point2D[][] {{from, from}, {from, via}, {via, to}})
                state.set(marker.drag(null, step[0], step[1], state.get()));
        });
        settle();
        // Peak (1, 0) moves by exactly the ppm distance between the press and the release.
        assertEquals(2.5 + moved, onFx(() -> compound().getPpm(1, 0)), 1e-3);
        final String undo = onFx(() -> builder.getActions().undoAction.getText());
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        await(() -> compound().getPpm(1, 0) == 2.5);
        // Swapping "Undo" for "Redo" in the Undo text must give the Redo text, so both name the
        // same drag.
        assertEquals(undo.replace("Undo", "Redo"), onFx(() -> builder.getActions().redoAction.getText()), "Undo and Redo name the same drag");
    }

    @Test
    void closeAfterGenerateClusterAsksToSave() throws Exception {
        overlay();
        // A region around the triplet, high ppm first, which enables the generate action.
        FxThreads.runAndWait(() -> builder.getCustomizer().setRegionInUnits(new Range(1.25, 1.1), bratenia.ccma.core.units.Unit.PPM));
        await(() -> !builder.getActions().generateClusterAction.isDisabled());
        // Cleared so that only the generated cluster can make the compound modified.
        FxThreads.runAndWait(() -> builder.getCustomizer().setDirty(false)); // as a compound just opened
        FxThreads.runAndWait(() -> builder.getActions().generateClusterAction.fire());
        await(() -> compound().getClusterCount() == 4);
        settle();
        FxThreads.runAndWait(() -> builder.getActions().closeFileAction.fire());
        // Close must ask to save, because generating left the compound modified.
        await(() -> shownTexts().contains(bratenia.ccma.messages.CommonMessages.openDocumentCheckForSaveText$));
        press(MessageDialog.CANCEL_BUTTON_NAME);
        settle();
        // Cancel keeps the compound with its four clusters.
        assertEquals(4, onFx(() -> compound().getClusterCount()));
    }

    @Test
    void anImportedCompoundShowsInTheLegendAndTheNavigatorBeforeItIsSaved(@TempDir Path dir) throws Exception {
        // The current compound is given a file, so the import replaces a compound that already had
        // one.
        FxThreads.runAndWait(() -> builder.getCustomizer().setFile(new DocumentFile(dir.resolve("opened.xcpd"), true)));
        // Three clusters, like the compound before, but at 4.1, 5.1 and 6.1 ppm.
        importFile(simulationFile(dir.resolve("other.xss"), 1, 1, 1)); // three clusters, as the compound before, elsewhere
        await(() -> "other".equals(compound().getName()));
        settle();
        // The legend must be visible while the imported compound is still unsaved.
        assertTrue(onFx(() -> builder.getStage().getScene().getRoot().lookup(".legend").isVisible()));
        final Callable<List<String>> navigator = () -> builder.getStage().getScene().getRoot().lookupAll("*").stream()
            .filter(n -> n instanceof bratenia.ccma.spectrum.cluster.ClusterItemCell)
            .map(n -> ((javafx.scene.control.Label) n.lookup(".label")).getText()).collect(java.util.stream.Collectors.toList());
        // The navigator's cells must list the imported clusters at 4.1, 5.1 and 6.1.
        await(() -> List.of("4.1", "5.1", "6.1").equals(navigator.call()));
    }
}
