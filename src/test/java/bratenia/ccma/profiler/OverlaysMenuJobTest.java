/*
 * Works the View menu's Overlays check item, first with no overlay, then after two overlay tasks
 * have been submitted. Each time it checks that the legend's overlay lines and the item's mark
 * agree. It then hides the overlay lines and the spectrum line through the legend model and
 * expects the Overlays and Spectrum Line marks to clear. UI reads and writes run through onFx.
 * Each await takes a callable that returns null for "not yet", and the assertions fail if the
 * final result is null.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static bratenia.ccma.profiler.ProfilerTestApp.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.overlaylines.OverlayLines.LineId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/** View > Overlays hides and shows the overlays imported, and the View menu's marks follow the legend's ticks. */
class OverlaysMenuJobTest {

    @Test
    void overlaysHidesAndShowsTheOverlaysAndTheMarksFollowTheLegend() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("overlays-menu");
        ProfilerTestApp.open(ProfilerTestApp.cnx("overlaid", dir));
        final CheckMenuItem item = onFx(() -> item(app, Messages.overlayToggleName$));
        choose(item);
        // With no overlay lines, the action leaves the item unmarked even though choose turned the
        // mark on.
        assertFalse(onFx(item::isSelected), "no mark with no overlay to show"); // after the action ran
        // One overlay from the welcome directory and one generated spectrum are expected to make
        // two lines in the legend's overlay colour group.
        app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
        app.submitTask(new AddOverlayTask(app, ProfilerTestApp.cnx("second", dir)));
        final LegendModel legend = app.getOverlayLines().getLegendModel();
        // The lines are read only once the group exists and holds exactly 2 of them; the same list
        // is checked again later.
        final List<Object> overlays = await(() -> legend.hasGroup(OverlayState.COLOR_KEY)
                && legend.getLines(OverlayState.COLOR_KEY).size() == 2 ? legend.getLines(OverlayState.COLOR_KEY) : null);
        assertNotNull(overlays, "two overlays on the legend");
        final CheckMenuItem spectrum = onFx(() -> item(app, Messages.spectrumToggleName$));
        // After the imports the item gains its mark without any click.
        assertNotNull(await(() -> item.isSelected() ? Boolean.TRUE : null), "the mark shows the overlays imported");

        choose(item);
        assertNotNull(await(shown(legend, overlays, item, false)), "View > Overlays hides them and takes its mark off");
        choose(item);
        assertNotNull(await(shown(legend, overlays, item, true)), "View > Overlays shows them again with its mark");

        // The overlays are hidden in the legend model alone, not through the menu, to show that
        // the mark follows the legend.
        onFx(() -> { overlays.forEach(line -> legend.setVisible(line, false)); return null; }); // unticked on the legend
        assertNotNull(await(() -> item.isSelected() ? null : Boolean.TRUE), "the mark follows the legend");
        onFx(() -> { legend.setVisible(LineId.SPEC_LINE_ID, false); return null; });
        assertNotNull(await(() -> spectrum.isSelected() ? null : Boolean.TRUE), "Spectrum Line follows the legend");
    }

    /** Chooses the item as a click in the menu does: the click turns its mark, then it fires. */
    private static void choose(final CheckMenuItem item) throws Exception {
        // A click turns the mark before the action runs, so the mark is set before fire; firing
        // alone would leave the mark unchanged.
        onFx(() -> { item.setSelected(!item.isSelected()); item.fire(); return null; });
    }

    private static Callable<Boolean> shown(final LegendModel legend, final List<Object> overlays, final CheckMenuItem item,
            final boolean shown) {
        // Gives TRUE only when every overlay line's visibility and the item's mark both equal
        // shown, otherwise null.
        return () -> overlays.stream().allMatch(line -> legend.isVisible(line) == shown) && item.isSelected() == shown
                ? Boolean.TRUE : null;
    }

    private static CheckMenuItem item(final ProfilerApplication app, final String text) {
        // Only the top-level items of each menu in the first menu-bar node are searched. A
        // matching item that is not a CheckMenuItem makes the cast throw.
        for (final Menu menu : ((MenuBar) app.getWindow().getScene().getRoot().lookup(".menu-bar")).getMenus()) {
            for (final MenuItem item : menu.getItems()) {
                if (item.getText() != null && text.equals(item.getText().replace("_", ""))) { // without the mnemonic mark
                    return (CheckMenuItem) item;
                }
            }
        }
        // Null when no item has the text, and callers then go on with that null.
        return null;
    }
}
