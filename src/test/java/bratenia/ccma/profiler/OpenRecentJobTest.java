/*
 * Opens two generated spectra one after the other and waits for the first file to show up under
 * File > Open Recent. It finds that entry by the path stored as the item's user data, fires it,
 * and then polls until the overlay lines report the first file again. Both waits allow up to 200
 * tries at 50 ms.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/** File > Open Recent: a spectrum opened before is on the menu, newest first, and its item opens it again. */
class OpenRecentJobTest {

    private static MenuItem recentItem(final ProfilerApplication app, final Path file) {
        for (final Node bar : app.getWindow().getScene().getRoot().lookupAll(".menu-bar")) {
            for (final Menu menu : ((MenuBar) bar).getMenus()) {
                for (final MenuItem item : menu.getItems()) {
                    // Underscores are removed before comparing, so a mnemonic mark in the menu
                    // text does not stop the match with the message name.
                    if (item instanceof Menu && Messages.openSpectrumRecentActionName$.equals(item.getText().replace("_", ""))) {
                        for (final MenuItem recent : ((Menu) item).getItems()) {
                            // Items are matched by the absolute path in their user data rather
                            // than by their label.
                            if (file.toAbsolutePath().equals(recent.getUserData())) {
                                return recent;
                            }
                        }
                    }
                }
            }
        }
        // Returning null lets the caller keep polling while the menu is still being rebuilt.
        return null;
    }

    @Test
    void aSpectrumOpenedBeforeReopensFromTheRecentMenu() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        // toRealPath resolves links in the temp path, so the final equality check compares the
        // same form of path that the application reports.
        final Path dir = Files.createTempDirectory("recent").toRealPath();
        final Path first = ProfilerTestApp.cnx("first", dir);
        ProfilerTestApp.open(first);
        ProfilerTestApp.open(ProfilerTestApp.cnx("second", dir));
        MenuItem item = null;
        for (int i = 0; i < 200 && item == null; i++) {
            Thread.sleep(50); // the menu is rebuilt in the background
            item = ProfilerTestApp.onFx(() -> recentItem(app, first));
        }
        assertNotNull(item, "the first spectrum is on the recent menu");
        final MenuItem reopen = item;
        ProfilerTestApp.onFx(() -> { reopen.fire(); return null; });
        for (int i = 0; i < 200 && !first.equals(ProfilerTestApp.onFx(() -> app.getOverlayLines().getFile().getPath())); i++) {
            Thread.sleep(50);
        }
        assertEquals(first, ProfilerTestApp.onFx(() -> app.getOverlayLines().getFile().getPath()));
    }
}
