/*
 * Checks the compound table's quick filter and the status bar counts on the shared application.
 * Each test puts one compound into a metaprofile and then activates a list compound set of two, so
 * the table lists both. A typed fragment should narrow the table to one row. rows polls the table
 * on the FX thread until it reaches the expected size, because the rows load in the background.
 * The status test opens a spectrum first, since the counts show only with one.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.legacyuuid.BaseCompound;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/** The compound table's quick filter: typing part of a name leaves only the matching rows; clearing it shows all again; SPACE toggles a compound. */
class QuickFilterJobTest {

    /**
     * Maps each table item to its compound's name through BaseCompound and sorts the names, so the
     * assertions do not depend on row order. It polls up to 200 times with 50 ms sleeps, about 10
     * s, and then returns the list as it stands, so a failing assertEquals shows the actual rows.
     */
    private static List<String> rows(final ProfilerApplication app, final int count) throws Exception {
        final Callable<List<String>> names = () -> ((List<?>) app.getCompoundsPane().getItems()).stream()
                .map(row -> ((BaseCompound) row).getCompound().getName()).sorted().collect(Collectors.toList());
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(names).size() != count; i++) {
            Thread.sleep(50); // the table loads its rows in the background
        }
        return ProfilerTestApp.onFx(names);
    }

    @Test
    void typedNameFiltersTheRowsAndClearingShowsThemAll() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("quick-filter");
        final Compound alanine = ProfilerTestApp.libraryCompound("Alanine", -1L, dir);
        final Compound glycine = ProfilerTestApp.libraryCompound("Glycine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(alanine, Concentration.of(1.0));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        ProfilerTestApp.onFx(() -> null); // a new profile clears the active sets on a later pulse
        ProfilerTestApp.onFx(() -> {
            // Glycine is not in the metaprofile; only the active set with both compounds puts it
            // in the table.
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), "Filter", Set.of(alanine, glycine))));
            return null;
        });
        assertEquals(List.of("Alanine", "Glycine"), rows(app, 2));
        // "gly" against "Alanine" and "Glycine" leaves only Glycine. The filter's lowercase "gly"
        // must therefore match the capitalised name.
        ProfilerTestApp.onFx(() -> { app.getCompoundTableController().getFilterField().setText("gly"); return null; });
        assertEquals(List.of("Glycine"), rows(app, 1));
        ProfilerTestApp.onFx(() -> { app.getCompoundTableController().clearFilter(); return null; });
        assertEquals(List.of("Alanine", "Glycine"), rows(app, 2));
        ProfilerTestApp.onFx(() -> { app.getCompoundsPane().getSelectionModel().select(0); return null; });
        // A copy of the selection, so that the comparison after the key press does not look at the
        // same live set.
        final Set<?> before = ProfilerTestApp.onFx(() -> Set.copyOf(app.getOverlayLines().getSelectedCompounds()));
        ProfilerTestApp.onFx(() -> { // SPACE in the window (every key passes its shortcut filter) toggles the table row's compound
            Event.fireEvent(app.getWindow(), new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false));
            return null;
        });
        // Checks only that the selection changed; it does not check which way the toggle went.
        assertNotEquals(before, ProfilerTestApp.onFx(() -> Set.copyOf(app.getOverlayLines().getSelectedCompounds())));
    }

    @Test
    void statusBarCountsTheShownCompoundsAndTheHiddenOnes() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("status-counts");
        ProfilerTestApp.open(ProfilerTestApp.cnx("status", dir)); // the counts show only with a spectrum
        final Compound serine = ProfilerTestApp.libraryCompound("Serine", -1L, dir);
        final Compound valine = ProfilerTestApp.libraryCompound("Valine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(serine, Concentration.of(1.0));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        // Same turn as in the first test, so the active sets set next are not cleared by the new
        // profile.
        ProfilerTestApp.onFx(() -> null);
        ProfilerTestApp.onFx(() -> {
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), "Status", Set.of(serine, valine))));
            return null;
        });
        assertEquals(List.of("Serine", "Valine"), rows(app, 2));
        // "val" keeps Valine and hides Serine, which gives one shown compound and one hidden, the
        // text expected below.
        ProfilerTestApp.onFx(() -> { app.getCompoundTableController().getFilterField().setText("val"); return null; });
        assertEquals(List.of("Valine"), rows(app, 1));
        // The count label is taken to be the first item of the status bar.
        final Callable<String> status = () -> ((Label) app.getStatusBar().getItems().get(0)).getText();
        // Polls up to 100 times with 50 ms sleeps, about 5 s, and then leaves the final
        // assertEquals to report the text.
        for (int i = 0; i < 100 && !"1 compound (1 hidden)".equals(ProfilerTestApp.onFx(status)); i++) {
            Thread.sleep(50); // the label follows the table on a later pulse
        }
        assertEquals("1 compound (1 hidden)", ProfilerTestApp.onFx(status));
    }
}
