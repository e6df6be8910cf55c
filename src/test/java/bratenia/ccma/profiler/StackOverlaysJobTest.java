/*
 * Tests View > Stack. The test opens a spectrum and adds an overlay from the welcome directory
 * with AddOverlayTask. It waits until exactly one overlay exists and the document is no longer
 * busy. It then makes the stack slider visible, finds it among the profiler view's lines, presses
 * it with the primary button, and expects the overlay cache to give the overlay a positive weight
 * and a positive amount.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.stack.overlay.StackSlider;

import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** View > Stack: the stack slider shows on the graph, and pressing it stacks the overlay above the spectrum. */
class StackOverlaysJobTest {

    @Test
    void stackSliderLiftsTheOverlay() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("stacked", Files.createTempDirectory("stack-job")));
        // The overlay is added as a task, so the await below polls until the overlay count reaches
        // 1.
        app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
        final Overlay overlay = await(() -> app.getOverlayLines().getOverlays().count() == 1
                ? app.getOverlayLines().getOverlays().getOverlays().first() : null);
        assertNotNull(overlay, "the overlay is added");
        // the graph stays locked while the overlay task finishes
        assertNotNull(await(() -> app.getDocument().isBusy() ? null : Boolean.TRUE), "the overlay task ends");

        // The slider is among the profiler view's lines; only a visible StackSlider counts as
        // shown.
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setStackSliderVisible(true); return null; });
        final StackSlider slider = await(() -> (StackSlider) app.getProfilerView().getLines().stream()
                .filter(w -> w instanceof StackSlider && w.isVisible()).findFirst().orElse(null));
        assertNotNull(slider, "the stack slider shows");
        ProfilerTestApp.onFx(() -> {
            // A primary-button press at local and screen point (5, 20) with the primary button
            // down and no modifier keys, fired straight at the slider.
            Event.fireEvent(slider, new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 20, 5, 20, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        // A positive weight for the overlay in the overlay cache means the press stacked it above
        // the spectrum.
        assertNotNull(await(() -> app.getOverlayLines().getOverlayCache().getWeight(overlay) > 0 ? Boolean.TRUE : null),
                "the overlay is stacked");
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlayCache().getAmount()) > 0);
    }
}
