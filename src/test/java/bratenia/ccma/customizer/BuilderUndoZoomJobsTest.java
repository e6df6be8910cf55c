/*
 * Checks that a drag of the selected cluster's range box, and a drag of a transform window's edge,
 * each go back with one Undo and return with one Redo. It also checks that File › Open and File ›
 * Import show the compound at the initial zoom saved in Preferences, or at the full axis when that
 * preference is off. Drags call the presenters' drag method directly. A state object is carried
 * from each call to the next, and the first call is a press whose start and end coincide. The
 * window and helpers come from CompoundBuilderJobsTest.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.a.c.c.chart.AbstractMarkerPane;
import bratenia.ccma.a.c.c.chart.RangeMarker;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.ccma.zoom.ZoomController;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.ImmutableSortedSet;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Point2D;
import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.customizer.CompoundBuilderJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Compound Builder's Undo of a range-box drag, and the zoom an opened or imported compound is shown at. */
class BuilderUndoZoomJobsTest {
    /**
     * Runs once, so all tests here share this one compound. The other class's per-test reset is
     * not run between them, and each test sees whatever edits the earlier ones left.
     */
    @BeforeAll
    static void open() throws Exception {
        openInEvaluationMode(); // and the Builder's window it opens, builder
        new CompoundBuilderJobsTest().newCompoundWithThreePeaks();
    }

    @Test
    void oneUndoTakesARangeBoxDragThatChangedTheHeightsBackAndRedoGivesItsResult() throws Exception {
        final ClusterIndex peak = new ClusterIndex(1, 0);
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(peak));
        // The range box is the plot item whose class's simple name is SelectedClusterRangeOverlay.
        // It is taken as a Presenter to reach its drag method.
        final bratenia.ccma.widget.Presenter box = onFx(() -> (bratenia.ccma.widget.Presenter) builder.getCompoundLineRoot().getItems().stream()
            .filter(w -> "SelectedClusterRangeOverlay".equals(w.getClass().getSimpleName())).findFirst().get());
        // The peak's ppm and height joined into one string, so a change in either one shows as a
        // difference.
        final Callable<String> shown = () -> compound().getPpm(1, 0) + " " + compound().getHeight(peak);
        final String before = onFx(shown);
        // Plot-local points moving up and to the right, which changes both centre and height.
        final Point2D from = new Point2D(300, 60), via = new Point2D(320, 50), to = new Point2D(340, 40);
        final AtomicReference<Object> state = new AtomicReference<>();
        // The first pair is the press, where start equals end. Each call returns the state the
        // next one takes. settle after each step lets the queued edit run before the next step
        // reads the compound.
        for (Point2D[] step : new Point2D[][] {{from, from}, {from, via}, {via, to}}) { // a press and two steps up and right
            FxThreads.runAndWait(() -> state.set(box.drag(null, step[0], step[1], state.get())));
            settle();
        }
        final String dragged = onFx(shown);
        // The drag must have changed something, or the Undo check below would prove nothing.
        assertNotEquals(before, dragged);
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        settle();
        // One Undo, not one per drag step, must bring back both values.
        assertEquals(before, onFx(shown), "centre and height as before the drag");
        FxThreads.runAndWait(() -> builder.getActions().redoAction.fire());
        settle();
        // Redo gives exactly the dragged centre and height.
        assertEquals(dragged, onFx(shown));
    }

    @Test
    void oneUndoTakesATransformWindowDragBackAndRedoGivesItsResult() throws Exception {
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        // Sets the default window around the selected peak at 2.5 ppm.
        FxThreads.runAndWait(() -> builder.getActions().defaultTransformWindowsSelectedAction.fire()); // a window around the peak
        // The window is applied by a queued task. An upper bound under 3 ppm shows it has landed.
        await(() -> compound().getTransformRange(1).getMax().doubleValue() < 3);
        final AbstractMarkerPane line = onFx(() -> (AbstractMarkerPane) builder.getCompoundLineRoot().getItems().stream()
            .filter(w -> "ClusterSelectionLine".equals(w.getClass().getSimpleName())).findFirst().get());
        // Waits until the selection line holds exactly one range whose end is present and finite,
        // and its marker node exists. The edge and the pixel x below are then read from a drawn
        // window.
        await(() -> line.getRanges().size() == 1 && line.getRanges().get(0) != null && Double.isFinite(line.getRanges().get(0).getEnd().doubleValue())
            && line.lookupAll("*").stream().anyMatch(n -> n.getUserData() instanceof RangeMarker)); // the window's marker is shown
        // The first marker node found is the edge that gets dragged.
        final Node edge = onFx(() -> line.lookupAll("*").stream().filter(n -> n.getUserData() instanceof RangeMarker).findFirst().get());
        // The pixel x of the range's end, where the drag starts.
        final double x = onFx(() -> builder.getCompoundLineRoot().toPixelCoordinate(line.getRanges().get(0).getEnd().doubleValue(), true));
        // The transform range as text, compared before, after and across Undo and Redo.
        final Callable<String> shown = () -> String.valueOf(compound().getTransformRange(1));
        final String before = onFx(shown);
        final AtomicReference<Object> state = new AtomicReference<>();
        // Every step starts from x, the press point. The mouse goes 10 px and then 20 px to the
        // right, so the edge ends 20 px from where it began.
        for (double to : new double[] {x + 10, x + 20}) { // the window's edge dragged in two steps
            FxThreads.runAndWait(() -> state.set(line.drag(edge, new Point2D(x, 50), new Point2D(to, 50), state.get())));
            settle();
        }
        final String dragged = onFx(shown);
        // The drag must have moved the window for the Undo check to mean anything.
        assertNotEquals(before, dragged);
        FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
        settle();
        // One Undo takes back both drag steps.
        assertEquals(before, onFx(shown));
        FxThreads.runAndWait(() -> builder.getActions().redoAction.fire());
        settle();
        assertEquals(dragged, onFx(shown));
    }

    @Test
    void anOpenedOrImportedCompoundIsShownAtThePreferencesInitialZoomAndWithoutItAtTheFullAxis(@TempDir Path dir) throws Exception {
        final Path xcpd = dir.resolve("zoomed.xcpd");
        // A file needs a name and a spec frequency before it can be exported. The dirty flag is
        // cleared so the Open below meets no save question.
        FxThreads.runAndWait(() -> { compound().setName("zoomed"); compound().setSpecFrequency(600.0); builder.getCustomizer().setDirty(false); });
        assertTrue(new CompExporter().exportTo(compound(), xcpd));
        final ZoomController zoom = onFx(() -> builder.getCompoundLineRoot().getZoomModel());
        // The two x zoom values formatted low to high at two decimals, whatever order they come
        // in. For example {5.0, 1.0, …} gives "1.00-5.00". Anything that is not a Double[] is
        // shown as its string.
        final Callable<String> shown = () -> { // the ppm range in view, low to high
            final Object at = zoom.getZoomCoordinates();
            return at instanceof Double[] ? String.format("%.2f-%.2f", Math.min(((Double[]) at)[0], ((Double[]) at)[1]),
                Math.max(((Double[]) at)[0], ((Double[]) at)[1])) : String.valueOf(at);
        };
        try {
            // Animation is turned off so each zoom lands at once. The initial zoom is set to 1–5
            // ppm and enabled.
            FxThreads.runAndWait(() -> { // as Preferences › Compound Builder saves 1–5 ppm, zooms shown at once
                Preferences.setBoolean("platform.graphs.animation.enabled", false);
                Preferences.setDouble("customizer.initial.zoom.left", 1.0);
                Preferences.setDouble("customizer.initial.zoom.right", 5.0);
                Preferences.setBoolean("customizer.initial.zoom.enabled", true);
            });
            final Compound before = compound();
            FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments(xcpd)))); // File › Open
            // Waits for a new compound, the end of any zoom animation, and a view of exactly
            // 1.00–5.00 ppm.
            await(() -> compound() != before && !zoom.isAnimating() && "1.00-5.00".equals(shown.call()));
            // With the preference off, a second Open of the same file must show the full axis.
            FxThreads.runAndWait(() -> Preferences.setBoolean("customizer.initial.zoom.enabled", false));
            FxThreads.runAndWait(() -> builder.execute(new FileImportTask(builder, new CommandArguments(xcpd))));
            await(() -> !zoom.isAnimating() && zoom.isFullView());
            // The preference goes back on. The compound is marked dirty because importFile answers
            // No to a save question, and that question only comes for a modified compound.
            FxThreads.runAndWait(() -> { Preferences.setBoolean("customizer.initial.zoom.enabled", true); builder.getCustomizer().setDirty(true); });
            // Two one-proton definitions at 4.1 and 5.1 ppm. The imported compound takes its name
            // from the file, "imported".
            importFile(simulationFile(dir.resolve("imported.xss"), 1, 1)); // File › Import
            await(() -> "imported".equals(compound().getName()) && !zoom.isAnimating() && "1.00-5.00".equals(shown.call()));
        } finally {
            // Preferences are process-wide, so the zoom is turned off and animation back on
            // whether the test passed or failed.
            FxThreads.runAndWait(() -> { Preferences.setBoolean("customizer.initial.zoom.enabled", false); Preferences.setBoolean("platform.graphs.animation.enabled", true); });
        }
    }
}
