/*
 * Exercises the compound table's context menu and toggle action on profiles built by profileOf.
 * profileOf opens a fresh file, sets library compounds at rising concentrations and ticks one set
 * that holds them all. The actions hand their work to later FX pulses, so each step polls with
 * waitFor and then asserts on the FX thread; a timeout shows up as a failed assertion, not inside
 * waitFor. Selection is checked both in the table's selection model and in the overlay lines'
 * selected compounds. Pin and clear are checked on the channel map fetched before the menu is
 * used.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/** The compound table's context menu: invert the selection, pin it, and Clear > Selected on it; Select All shows both rows selected; SPACE toggles the focused row. */
class CompoundTableMenuJobTest {

    /**
     * Polls the check on the FX thread every 50 ms for up to 200 tries, about ten seconds, and
     * returns quietly either way; callers assert afterwards.
     */
    private static void waitFor(final Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200 && !ProfilerTestApp.onFx(check); i++) {
            Thread.sleep(50); // the actions hand their work on to later pulses
        }
    }

    /**
     * Searches the top-level items and one level of submenus by exact text and returns the first
     * match, so an item inside a submenu such as Clear is found; deeper menus are not searched.
     */
    private static MenuItem item(final ContextMenu menu, final String text) {
        for (final MenuItem item : menu.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
            if (item instanceof Menu) {
                for (final MenuItem sub : ((Menu) item).getItems()) {
                    if (text.equals(sub.getText())) {
                        return sub;
                    }
                }
            }
        }
        // Fails with the missing text instead of leaving a null item to fire later.
        throw new AssertionError("no item " + text);
    }

    /**
     * Opens a profile naming the library compounds at 1, 2, ... mM, ticks one set of them and waits until the table
     * shows their rows.
     */
    private static Compound[] profileOf(final String name, final String... compounds) throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("table-" + name);
        final Path file = ProfilerTestApp.cnx(name, dir);
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setDirty(false); return null; }); // the Open asks no question for the test before
        ProfilerTestApp.open(file);
        final Compound[] named = new Compound[compounds.length];
        final ChannelMap map = new ChannelMap();
        // Compound i gets i + 1 mM, so for Alanine and Glycine, Alanine is at 1 mM and Glycine at
        // 2 mM.
        for (int i = 0; i < compounds.length; i++) {
            named[i] = ProfilerTestApp.libraryCompound(compounds[i], -1L, dir);
            map.setConcentration(named[i], Concentration.of(i + 1.0));
        }
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        ProfilerTestApp.onFx(() -> null); // a new profile clears the active sets on a later pulse
        ProfilerTestApp.onFx(() -> {
            // Ticking one list set that holds every named compound makes the table show all of
            // them.
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), name, Set.of(named))));
            return null;
        });
        // Also waits for updatingProperty to go false, so the rows are settled and not only
        // counted.
        waitFor(() -> app.getCompoundsPane().getItems().size() == named.length && !app.getCompoundsPane().updatingProperty().get());
        return named;
    }

    @Test
    void contextMenuInvertsTheSelectionPinsItAndClearsItsFit() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Compound[] shown = profileOf("menu", "Alanine", "Glycine");
        final Compound alanine = shown[0];
        final Compound glycine = shown[1];
        // Select All goes through the settings action and must reach both the table rows and the
        // selected compounds.
        ProfilerTestApp.onFx(() -> { app.getSettings().selectAllAction.fire(); return null; });
        waitFor(() -> app.getCompoundsPane().getSelectionModel().getSelectedIndices().size() == 2);
        assertEquals(2, ProfilerTestApp.onFx(() -> app.getCompoundsPane().getSelectionModel().getSelectedIndices().size()), "both rows show selected");
        assertEquals(Set.of(alanine, glycine), ProfilerTestApp.onFx(() -> app.getOverlayLines().getSelectedCompounds()));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(alanine)); return null; });
        waitFor(() -> app.getCompoundsPane().getSelectionModel().getSelectedIndices().size() == 1);
        final ChannelMap now = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap());
        // The menu is shown as a real popup, and the same menu instance is used for the three
        // actions below.
        final ContextMenu menu = ProfilerTestApp.onFx(() -> {
            final ContextMenu m = app.getCompoundsPane().getTableContextMenu();
            m.show(app.getCompoundsPane(), 0, 0);
            return m;
        });

        // With Alanine selected, inverting leaves Glycine as the only selection, which the pin and
        // clear below then act on.
        ProfilerTestApp.onFx(() -> { item(menu, Messages.invertSelectionActionName$).fire(); return null; });
        waitFor(() -> app.getOverlayLines().getSelectedCompounds().equals(Set.of(glycine)));
        assertEquals(Set.of(glycine), ProfilerTestApp.onFx(() -> app.getOverlayLines().getSelectedCompounds()));

        ProfilerTestApp.onFx(() -> { item(menu, Messages.pinActionName$).fire(); return null; });
        waitFor(() -> now.getAnnotations(glycine).isPinned());
        assertTrue(now.getAnnotations(glycine).isPinned(), "the selected compound is pinned");

        ProfilerTestApp.onFx(() -> { item(menu, Messages.clearSelectedActionName$).fire(); menu.hide(); return null; });
        waitFor(() -> now.getConcentration(glycine).isEmpty());
        assertTrue(now.getConcentration(glycine).isEmpty(), "the selected compound's fit is cleared");
        // Alanine keeps its 1 mM from profileOf and stays unpinned, so only the selected compound
        // was touched.
        assertEquals(1.0, now.getConcentration(alanine).getMillimolar(), 1e-9);
        assertTrue(!now.getAnnotations(alanine).isPinned(), "the other compound is left alone");
    }

    @Test
    void spaceTwiceOnTheTableDeselectsTheFocusedCompoundAndSelectsItAgain() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Compound serine = profileOf("space", "Serine")[0];
        // Selecting index 0 in the table is what carries the selection to the overlay lines here.
        ProfilerTestApp.onFx(() -> { app.getCompoundsPane().getSelectionModel().clearAndSelect(0); return null; }); // a click on the row
        waitFor(() -> app.getOverlayLines().getSelectedCompounds().equals(Set.of(serine)));

        // The action flips the focused row, so firing it twice returns to the starting selection.
        ProfilerTestApp.onFx(() -> { app.getSettings().toggleCompoundAction.fire(); return null; });
        waitFor(() -> app.getOverlayLines().getSelectedCompounds().isEmpty());
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().getSelectedCompounds().isEmpty()), "the first SPACE deselects it");
        ProfilerTestApp.onFx(() -> { app.getSettings().toggleCompoundAction.fire(); return null; });
        waitFor(() -> app.getOverlayLines().getSelectedCompounds().equals(Set.of(serine)));
        assertEquals(Set.of(serine), ProfilerTestApp.onFx(() -> app.getOverlayLines().getSelectedCompounds()), "the second selects it again");
    }

    @Test
    void pinOnTwoSelectedRowsKeepsBothSelected() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Compound[] shown = profileOf("pin", "Valine", "Leucine");
        final Compound valine = shown[0];
        final Compound leucine = shown[1];
        // The overlay lines must then hold both compounds before the menu is used.
        ProfilerTestApp.onFx(() -> { app.getCompoundsPane().getSelectionModel().selectAll(); return null; }); // a click and a shift-click
        waitFor(() -> app.getOverlayLines().getSelectedCompounds().size() == 2);
        // Showing, firing and hiding all happen in one FX call, so no pulse runs between them.
        ProfilerTestApp.onFx(() -> {
            final ContextMenu menu = app.getCompoundsPane().getTableContextMenu();
            menu.show(app.getCompoundsPane(), 0, 0);
            item(menu, Messages.pinActionName$).fire();
            menu.hide();
            return null;
        });
        // the Pinned set shows and is ticked, and the table takes it
        waitFor(() -> app.getOverlayLines().getActiveCsets().size() == 2 && !app.getCompoundsPane().updatingProperty().get());
        // Both compounds must still be selected after the table has taken the new set.
        assertEquals(Set.of(valine, leucine), ProfilerTestApp.onFx(() -> app.getOverlayLines().getSelectedCompounds()));
        assertEquals(2, ProfilerTestApp.onFx(() -> app.getCompoundsPane().getSelectionModel().getSelectedIndices().size()), "both rows stay selected");
    }
}
