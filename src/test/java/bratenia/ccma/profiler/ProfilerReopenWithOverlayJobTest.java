/*
 * Opens one converted file and adds an overlay. It then opens a second file and checks that the
 * overlay count is zero, that the colour group has left the legend model and that nothing was
 * thrown on the FX thread.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.OverlayState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Opening another profile in the Profiler drops the overlays of the one shown, and their legend lines, without an error. */
class ProfilerReopenWithOverlayJobTest {

    @Test
    void openingAnotherProfileClearsTheOverlays() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("reopen-job");
        ProfilerTestApp.open(ProfilerTestApp.cnx("first", dir));
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Collects errors thrown on the FX thread from here on.
        ProfilerTestApp.onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)); return null; });
        app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
        // The colour group appearing in the legend model marks the overlay as loaded; waits up to
        // 10 s.
        for (int i = 0; i < 200 && !ProfilerTestApp.onFx(() -> app.getOverlayLines().getLegendModel().hasGroup(OverlayState.COLOR_KEY)); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlays().count()));
        // Both files sit in the same folder; the second is a separate conversion with its own
        // name.
        ProfilerTestApp.open(ProfilerTestApp.cnx("second", dir));
        // About 0.2 s of empty FX round trips, so the reopen's clean-up, told on later turns, has
        // run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ProfilerTestApp.onFx(() -> null);
        }
        assertEquals(0, ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlays().count()));
        assertFalse(ProfilerTestApp.onFx(() -> app.getOverlayLines().getLegendModel().hasGroup(OverlayState.COLOR_KEY)));
        assertTrue(uncaught.isEmpty(), "uncaught on the FX thread: " + uncaught);
    }
}
