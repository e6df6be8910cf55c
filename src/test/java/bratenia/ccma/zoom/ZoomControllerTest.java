/*
 * Builds a minimal graph view whose own state holds a 2048-point spectrum and wraps it in a
 * zoomable view on the FX thread. The view's zoom controller is then driven through two accepted
 * zooms, one refused overzoom, and undo and redo. Each step runs on the FX thread and then waits
 * for any zoom animation to end, so the zoom read afterwards is the settled one. The checks show
 * that a refused zoom leaves no history entry, since one undo returns to wide, and that undoing
 * past the first zoom restores the full range.
 */
package bratenia.ccma.zoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.utils.events.FxThreads;

import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZoomControllerTest
{
    private static final class Graph extends GraphView
    {
        /**
         * The state is an anonymous subclass with no overrides; the graph hands it out from
         * getGraphModelProvider, and the test sets the spectrum on it.
         */
        private final GraphState state = new GraphState() {};

        Graph()
        {
            super(ModuleId.PROCESSOR);
        }

        @Override
        public ZoomActions getZoomActions()
        {
            // No zoom actions are wired up, because the test calls the controller directly.
            return null;
        }

        @Override
        public GraphState getGraphModelProvider()
        {
            return state;
        }
    }

    @BeforeAll
    static void startFx()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // started by another test
        }
    }

    /** Runs the step on the FX thread, then waits for the zoom animation it may start. */
    private static <T> T step(final ZoomController zoom, final Supplier<T> action) throws InterruptedException
    {
        // A one-slot array carries the value out of the lambda, since a lambda can only capture
        // effectively final locals.
        final Object[] result = new Object[1];
        FxThreads.runAndWait(() -> result[0] = action.get());
        // Polls up to 200 times at 10 ms intervals, about two seconds, and then continues even if
        // an animation is still running.
        for (int i = 0; i < 200 && zoom.isAnimating(); i++)
        {
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked") final T t = (T) result[0];
        return t;
    }

    @Test
    void undoAndRedoWalkTheZoomHistory() throws InterruptedException
    {
        final SpectralAxis spectrum = new SpectralAxis();
        spectrum.setFreqDomainSize(2048);
        final ZoomableView[] view = new ZoomableView[1];
        FxThreads.runAndWait(() ->
        {
            final Graph graph = new Graph();
            graph.state.setSpectrum(spectrum);
            view[0] = new ZoomableView(graph)
            {
                {
                    // An instance initializer runs after the superclass constructor, so the
                    // viewport is updated once the view is built.
                    updateViewport();
                }

                @Override
                protected List<?> getSeries()
                {
                    return List.of(spectrum);
                }
            };
        });
        final ZoomController zoom = view[0].getZoomController();
        // Both ranges are fractions of the full view: wide covers x from 0.2 to 0.6, and narrow
        // covers x from 0.3 to 0.5; both keep y from 0 to 1.
        final ZoomRange wide = new ZoomRange(0.2, 0.6, 0.0, 1.0);
        final ZoomRange narrow = new ZoomRange(0.3, 0.5, 0.0, 1.0);

        assertTrue(step(zoom, () -> zoom.applyZoom(wide, ZoomMode.SINGLE, false)));
        // A span of 0.2 over 2048 points is about 410 points, far above the three-point limit. The
        // refused span of 0.0001 covers only about 0.2 of a point.
        assertTrue(step(zoom, () -> zoom.applyZoom(narrow, ZoomMode.SINGLE, false)));
        // A span below three points is an overzoom and is refused.
        assertFalse(step(zoom, () -> zoom.applyZoom(new ZoomRange(0.3, 0.3001, 0.0, 1.0), ZoomMode.SINGLE, false)));

        step(zoom, () -> { zoom.undo(); return null; });
        assertEquals(wide, zoom.getZoom());
        step(zoom, () -> { zoom.redo(); return null; });
        assertEquals(narrow, zoom.getZoom());
        // From narrow, the first undo returns to wide and the second to the full range. After that
        // nothing is left to undo, but both zooms can be redone.
        step(zoom, () -> { zoom.undo(); zoom.undo(); return null; });
        assertEquals(ZoomRange.FULL, zoom.getZoom());
        assertFalse(zoom.canUndo());
        assertTrue(zoom.canRedo());
    }
}
