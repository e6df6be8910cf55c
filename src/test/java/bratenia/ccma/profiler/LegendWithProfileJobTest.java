/*
 * Opens a generated spectrum in the shared test application and finds the first Legend node in the
 * window. It checks that the legend is visible, fires the settings' close action and checks that
 * the legend then hides. All of these steps run through onFx. The close is queued, so the test
 * polls up to 200 times at 50 ms, about 10 seconds, before the last check.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.legend.ui.Legend;

import java.nio.file.Files;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

/** The graph's legend shows while a profile is open and hides when it is closed. */
class LegendWithProfileJobTest {

    @Test
    void legendShowsWithAnOpenProfileOnly() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("legend", Files.createTempDirectory("legend")));
        // lookupAll("*") walks every node under the scene root, and orElseThrow fails the test
        // here if no Legend is in the scene.
        final Node legend = ProfilerTestApp.onFx(() -> app.getWindow().getScene().getRoot().lookupAll("*").stream()
            .filter(n -> n instanceof Legend).findFirst().orElseThrow());
        assertTrue(ProfilerTestApp.onFx(legend::isVisible), "open: the legend shows");
        ProfilerTestApp.onFx(() -> { app.getSettings().closeAction.fire(); return null; });
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(legend::isVisible); i++) {
            Thread.sleep(50); // the close runs from the application's queue
        }
        assertFalse(ProfilerTestApp.onFx(legend::isVisible), "closed: the legend hides");
    }
}
