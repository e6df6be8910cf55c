/*
 * Checks the shared Profiler window that ProfilerTestApp builds: its window, compound table and
 * overlay document exist, and firing the micromolar item of a new concentration units menu leaves
 * that unit on the document. Each step that touches JavaFX goes through onFx, which runs it on the
 * FX thread and blocks until it returns.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.core.units.ConcUnit;

import java.util.concurrent.Callable;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Profiler window as the start builds it, and its concentration units menu. */
class ProfilerApplicationTest {
    /**
     * The one instance that ProfilerTestApp.get hands every caller, set before any test here runs.
     */
    private static ProfilerApplication app;

    static <T> T onFx(final Callable<T> task) throws Exception {
        return ProfilerTestApp.onFx(task);
    }

    @BeforeAll
    static void start() throws Exception {
        app = ProfilerTestApp.get();
    }

    @Test
    void startBuildsTheWindowWithItsCompoundTable() throws Exception {
        assertNotNull(app.getWindow());
        assertNotNull(app.getCompoundsPane());
        assertNotNull(app.getOverlayLines());
    }

    @Test
    void concentrationUnitsMenuSetsTheUnit() throws Exception {
        // The menu's items are matched by their user data, which is the unit itself, not by their
        // text.
        onFx(() -> {
            final ConcUnitsMenu menu = new ConcUnitsMenu(app);
            for (final MenuItem item : menu.getItems()) {
                if (item.getUserData() == ConcUnit.MICROMOL_PER_LITRE) {
                    item.fire();
                }
            }
            return null;
        });
        // the action may hand its work on to a later pulse
        onFx(() -> null);
        // Read on the FX thread after the empty round trip, so work the item queued has run first.
        assertEquals(ConcUnit.MICROMOL_PER_LITRE, onFx(() -> app.getOverlayLines().getConcUnit()));
    }
}
