/*
 * Opens a converted file and imports a second one as an overlay through AddOverlayTask. It polls
 * until the overlay is the document's only overlay, sits in the legend model under the colour
 * group and has a legend node on screen. It then dispatches HideOverlayAction and checks that the
 * overlay and its legend group are gone. Meanwhile an uncaught-exception handler on the FX thread
 * collects errors, and the original handler is restored at the end.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.legend.ui.LegendNode;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.HideOverlayAction;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayState;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

/** File > Import overlays a spectrum in the Profiler: it joins the overlays and the legend; the legend's remove item takes it off again. */
class ProfilerOverlayJobTest {

    @Test
    void anOverlayAddedToTheOpenSpectrumIsInTheModelAndOnTheLegend() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("overlaid", Files.createTempDirectory("overlay-job")));
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The FX thread's current handler is kept so the finally block can put it back.
        final Thread.UncaughtExceptionHandler before = ProfilerTestApp.onFx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        // Errors thrown on the FX thread during the job are collected rather than lost, and are
        // checked after each step settles.
        ProfilerTestApp.onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)); return null; });
        try {
            app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
            Node shown = null;
            for (int i = 0; i < 200 && shown == null; i++) {
                Thread.sleep(50);
                shown = ProfilerTestApp.onFx(() -> {
                    final List<Overlay> overlays = List.copyOf(app.getOverlayLines().getOverlays().getOverlays());
                    // Not ready until there is exactly one overlay and the legend model holds it
                    // in the colour group.
                    if (overlays.size() != 1 || !app.getOverlayLines().getLegendModel().hasGroup(OverlayState.COLOR_KEY)
                            || !app.getOverlayLines().getLegendModel().getLines(OverlayState.COLOR_KEY).contains(overlays.get(0))) {
                        return null;
                    }
                    // The overlay must also have a rendered legend node, matched by key, not just
                    // an entry in the model.
                    for (final Node n : app.getLegendFactory().lookupAll(".legend-node")) {
                        if (overlays.get(0).equals(((LegendNode) n).getKey())) {
                            return n;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(shown, "the overlay is in the document's overlays and its line on the legend");
            // The overlay is expected to be named after its file, overlay.cnx without the
            // extension.
            assertEquals("overlay", ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlays().getOverlays().first().getName()));
            settle();
            assertTrue(uncaught.isEmpty(), "uncaught on the FX thread: " + uncaught);
            // the legend's "remove" item of the overlay's line
            ProfilerTestApp.onFx(() -> { app.dispatch(new HideOverlayAction(app, app.getOverlayLines().getOverlays().getOverlays().first())); return null; });
            // Waits up to 10 s for the overlay count to drop to zero.
            for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlays().count()) > 0; i++) {
                Thread.sleep(50);
            }
            settle();
            assertEquals(0, ProfilerTestApp.onFx(() -> app.getOverlayLines().getOverlays().count()));
            // With its last line gone, the colour group leaves the legend model too.
            assertFalse(ProfilerTestApp.onFx(() -> app.getOverlayLines().getLegendModel().hasGroup(OverlayState.COLOR_KEY)));
            assertTrue(uncaught.isEmpty(), "uncaught on the FX thread: " + uncaught);
        } finally {
            ProfilerTestApp.onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler(before); return null; });
        }
    }

    /** Lets the legend's listeners, told on later FX turns, hear of the change. */
    private static void settle() throws Exception {
        // Ten rounds of a 20 ms sleep and an empty FX round trip: about 0.2 s plus the FX work
        // already queued.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ProfilerTestApp.onFx(() -> null);
        }
    }
}
