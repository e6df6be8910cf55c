/*
 * Runs the simulator's spin-system edits against a real OverlayLinesSettings store through a
 * minimal editor context. The edits tested are adding a system, adding a definition and dragging a
 * definition's centre. Every store change and edit runs on the JavaFX thread through onFx, and
 * each test builds its own Simulation and store. Undo is checked by running each edit's
 * createInverse and comparing the counts or centres before and after.
 */
package bratenia.ccma.j.b.a.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.engine.events.DocumentListener;
import bratenia.ccma.core.module.graph.undo.UndoSupport;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.undo.Undoable;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The spin-system edits of the simulator, run on its store as the simulator runs them. */
class SpinEditsTest {

    /**
     * The toolkit is needed because store changes and edits must run on the FX thread; a second
     * start throws IllegalStateException, which is ignored.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Queues the task on the FX thread and blocks the test thread until it finishes. A value or an
     * exception is passed back through the future.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // If the task threw, get rethrows it wrapped in an ExecutionException. If the FX thread
        // does not answer within 10 seconds, get throws a TimeoutException instead of hanging the
        // test.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The editor the edits run in: the simulator, whose model is its store. */
    private static EditorContext editorOf(OverlayLinesSettings store) {
        // execute runs the task at once on the calling thread, so an edit's effect is visible as
        // soon as run returns. The other three methods throw, so an edit that reaches for undo
        // support or listeners fails the test.
        return new EditorContext() {
            @Override
            public OverlayLinesSettings getModel() { return store; }

            @Override
            public void execute(Runnable task) { task.run(); }

            @Override
            public UndoSupport getUndoSupport() { throw new UnsupportedOperationException(); }

            @Override
            public void addDocumentListener(DocumentListener listener) { throw new UnsupportedOperationException(); }

            @Override
            public void removeDocumentListener(DocumentListener listener) { throw new UnsupportedOperationException(); }
        };
    }

    /** A store showing a simulation of one system with a definition at 2 ppm, over a 600 MHz spectrum. */
    private static OverlayLinesSettings storeWith(Simulation sim) {
        // The definition is inserted before the simulation is handed to the store, so the store
        // starts with one system holding one definition.
        OverlayLinesSettings store = new OverlayLinesSettings();
        sim.insertDefinition(0, 0, 1, 2.0, 1.0);
        store.setSpectrum(SpectralAxis.createDefault(600.0));
        store.setSpinSystem(sim);
        // Selecting system 0 makes it the target of AddSpinDefinitionAction.
        store.setSelectedSpinSystem(0);
        return store;
    }

    @Test
    void addingASpinSystemAppendsOneThatItsInverseRemoves() throws Exception {
        Simulation sim = new Simulation();
        OverlayLinesSettings store = onFx(() -> storeWith(sim)); // the store's changes land on the FX thread after this call
        // The add, the count and the inverse all run in one FX task, so no other queued store
        // change can land between them.
        int[] counts = onFx(() -> {
            EditorContext editor = editorOf(store);
            AddSpinSystemAction add = new AddSpinSystemAction(editor);
            add.run();
            int added = sim.getSystemCount();
            Undoable inverse = add.createInverse();
            inverse.run();
            return new int[] { added, sim.getSystemCount() };
        });
        // One system from storeWith plus the added one gives 2, and the inverse brings it back to
        // 1.
        assertEquals(2, counts[0]);
        assertEquals(1, counts[1]);
    }

    @Test
    void addingASpinDefinitionPutsItAtTheEndOfTheSelectedSystem() throws Exception {
        Simulation sim = new Simulation();
        OverlayLinesSettings store = onFx(() -> storeWith(sim));
        // The new definition is placed at 4.5 ppm, and index 1 of system 0 is its place after the
        // existing definition.
        double center = onFx(() -> {
            AddSpinDefinitionAction add = new AddSpinDefinitionAction(editorOf(store), 4.5);
            add.run();
            return sim.getCenter(0, 1);
        });
        // This read happens off the FX thread, after onFx has waited for the edit to finish.
        assertEquals(2, sim.getDefinitionCount(0));
        assertEquals(4.5, center, 1e-12);
    }

    @Test
    void draggingTheSelectedDefinitionMovesItsCentreByTheDragInPpm() throws Exception {
        Simulation sim = new Simulation();
        OverlayLinesSettings store = onFx(() -> storeWith(sim));
        // Definition 0 must be selected before the drag, because fromDrag acts on the selected
        // definitions.
        onFx(() -> { store.setSelectedSpinDefs(Collections.singleton(0)); return null; });
        double[] centers = onFx(() -> {
            EditorContext editor = editorOf(store);
            // The drag runs from x=100 to x=110 in screen points, a move of 10 points to the
            // right.
            AdjustCentersAction drag = AdjustCentersAction.fromDrag(editor, new Point2D(100, 0), new Point2D(110, 0), true);
            drag.run();
            double moved = sim.getCenter(0, 0);
            drag.createInverse().run();
            // The ppm width of 10 points is taken from the store's own axis, so the expected shift
            // is computed with the same conversion as the edit.
            return new double[] { moved, sim.getCenter(0, 0),
                store.getSpectralAxis().convertUnitWidth(Unit.PTS, Unit.PPM, 10.0) };
        });
        // A zero width would let the next check pass with no movement at all.
        assertTrue(centers[2] > 0.0);
        // A 10-point drag to the right is expected to lower the centre by that width. For example,
        // a width of 0.02 would give 2.0 - 0.02 = 1.98 ppm.
        assertEquals(2.0 - centers[2], centers[0], 1e-9);
        // The inverse puts the centre back exactly at its starting 2.0 ppm.
        assertEquals(2.0, centers[1], 1e-12);
    }

    @Test
    void aDragWithoutASelectedDefinitionIsRefused() throws Exception {
        Simulation sim = new Simulation();
        OverlayLinesSettings store = onFx(() -> storeWith(sim));
        // With an empty selection there is nothing for the drag to move.
        onFx(() -> { store.setSelectedSpinDefs(Collections.emptySet()); return null; });
        Throwable refused = onFx(() -> {
            EditorContext editor = editorOf(store);
            // assertThrows runs inside the FX task and returns the thrown exception, so fromDrag
            // itself refuses before any edit exists.
            return assertThrows(IllegalStateException.class,
                () -> AdjustCentersAction.fromDrag(editor, new Point2D(0, 0), new Point2D(5, 0), true));
        });
        assertTrue(refused instanceof IllegalStateException);
    }
}
