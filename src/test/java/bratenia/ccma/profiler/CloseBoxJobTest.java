/*
 * Opens a profile, gives it two library compounds and waits until the view shows a line for each.
 * It then fires a window close request on the FX thread. Any exception a handler throws during
 * that event is collected instead of shown, and the window must end up closed with no exceptions
 * collected.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** The window's close box on a profile naming compounds closes the window (its own class: the window is gone afterwards). */
class CloseBoxJobTest {

    @Test
    void theCloseBoxClosesAWindowWhoseProfileNamesCompounds() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("close-box");
        ProfilerTestApp.open(ProfilerTestApp.cnx("boxed", dir));
        final ChannelMap map = new ChannelMap();
        map.setConcentration(ProfilerTestApp.libraryCompound("Valine", -1L, dir), Concentration.of(1.0));
        map.setConcentration(ProfilerTestApp.libraryCompound("Leucine", -1L, dir), Concentration.of(2.0));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        // The check gives null until exactly two CompoundSelectionLine2 lines show, and
        // assertNotNull fails if they never do.
        assertNotNull(ProfilerTestApp.await(() -> app.getProfilerView().getLines().stream()
                .filter(w -> w.getClass().getSimpleName().equals("CompoundSelectionLine2")).count() == 2 ? Boolean.TRUE : null), "the compounds' lines show");
        final List<Throwable> errors = new ArrayList<>(); // a listener's exception goes to the thread's handler, which shows "Unexpected Error"
        ProfilerTestApp.onFx(() -> {
            final Thread.UncaughtExceptionHandler shown = Thread.currentThread().getUncaughtExceptionHandler();
            // The handler is swapped only around fireEvent and put back right after, so errors
            // holds only what the close request threw.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            app.getWindow().fireEvent(new WindowEvent(app.getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
            Thread.currentThread().setUncaughtExceptionHandler(shown);
            return null;
        });
        assertFalse(ProfilerTestApp.onFx(() -> app.getWindow().isShowing()), "the window is closed");
        assertEquals(List.of(), errors);
    }
}
