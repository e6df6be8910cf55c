package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.GraphDragJobsTest.app;
import static bratenia.ccma.profiler.GraphDragJobsTest.centre;
import static bratenia.ccma.profiler.GraphDragJobsTest.drag;
import static bratenia.ccma.profiler.GraphDragJobsTest.onFx;
import static bratenia.ccma.profiler.GraphDragJobsTest.stackSlider;
import static bratenia.ccma.profiler.GraphDragJobsTest.zoom;
import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.stack.overlay.StackSlider;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.events.FxThreads;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A real right click on the stack slider, then a drag on the plot (its own class: the slider shown and hidden again
 * leaves the plot laid out anew while the other drags of GraphDragJobsTest read its pixels).
 */
@Tag("display") // real mouse drags: run alone on the display (pom.xml)
class StackSliderMenuJobTest {

    @BeforeAll
    static void start() throws Exception {
        GraphDragJobsTest.start();
    }

    @Test
    void aDragOnThePlotAfterTheStackSlidersMenuZoomsAndLeavesTheSlider() throws Exception {
        final StackSlider slider = stackSlider();
        final double amount = onFx(() -> app.getOverlayLines().getOverlayCache().getAmount());
        final ZoomRange before = onFx(() -> zoom().getZoom());
        // the menu opens on the right button's press and takes its release, as a user's right click
        final Robot robot = onFx(Robot::new);
        final Point2D p = onFx(() -> centre(slider.getChildrenUnmodifiable().get(1))); // on the slider's bar
        FxThreads.runAndWait(() -> { robot.mouseMove(p); robot.mousePress(MouseButton.SECONDARY); });
        assertNotNull(await(() -> slider.getContextMenu().isShowing() ? Boolean.TRUE : null), "the slider's menu shows");
        FxThreads.runAndWait(() -> robot.mouseRelease(MouseButton.SECONDARY));
        Thread.sleep(300);
        FxThreads.runAndWait(() -> { robot.keyPress(KeyCode.ESCAPE); robot.keyRelease(KeyCode.ESCAPE); });
        assertNotNull(await(() -> slider.getContextMenu().isShowing() ? null : Boolean.TRUE), "Escape closes the menu");
        FxThreads.runAndWait(() -> robot.mouseMove(centre(app.getSpectrumView()))); // onto the plot, then a drag there
        Thread.sleep(300);
        drag(app.getSpectrumView(), 80, 60);
        try {
            assertNotEquals(before, onFx(() -> zoom().getZoom()), "the drag zoomed");
            assertEquals(amount, onFx(() -> app.getOverlayLines().getOverlayCache().getAmount()), "the slider stayed");
        } finally {
            onFx(() -> { zoom().applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false); app.getOverlayLines().setStackSliderVisible(false); return null; });
        }
    }
}
