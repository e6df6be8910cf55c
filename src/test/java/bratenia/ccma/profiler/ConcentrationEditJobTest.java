/*
 * Drives the Profiler's compound table on the FX thread. It opens a profile, loads one library
 * compound, makes it the only member of an active compound set, and waits for the table to show
 * that single row. It then starts an edit of the row's concentration cell, types a number and
 * fires the editor's action. Finally it polls the channel map until the concentration appears.
 * Every scene access runs through ProfilerTestApp.onFx, and every wait is a bounded poll with 50
 * ms sleeps.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.ui.field.NumberField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.event.Event;

import org.junit.jupiter.api.Test;

/** The compound table's concentration cell: a compound of unknown concentration gets the number typed into it. */
class ConcentrationEditJobTest {

    @Test
    void anUnknownConcentrationIsEditedByTypingANumber() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("conc-edit");
        ProfilerTestApp.open(ProfilerTestApp.cnx("edit", dir));
        final Compound serine = ProfilerTestApp.libraryCompound("Serine", -1L, dir);
        // An empty ChannelMap as the metaprofile, so the compound starts with no concentration in
        // it.
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(new ChannelMap()); return null; });
        ProfilerTestApp.onFx(() -> null); // a new profile clears the active sets on a later pulse
        ProfilerTestApp.onFx(() -> {
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), "Edit", Set.of(serine))));
            return null;
        });
        // Up to 200 polls of 50 ms, about 10 s, ending as soon as the table holds exactly the one
        // row of the set.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getCompoundsPane().getItems().size()) != 1; i++) {
            Thread.sleep(50); // the table loads its rows in the background
        }
        final ConfigurableTableView table = ProfilerTestApp.onFx(() -> (ConfigurableTableView) app.getCompoundsPane());
        NumberField editor = null;
        // Up to 100 tries of 50 ms. The edit is started on tries 0, 20, 40, 60 and 80, and each
        // try keeps the table's first text field only if it is a NumberField.
        for (int i = 0; i < 100 && editor == null; i++) {
            if (i % 20 == 0) { // again if the cell was not laid out yet, or a late reload ended the edit
                // layout first so the row's cells exist, then start editing row 0 in the
                // concentration column.
                ProfilerTestApp.onFx(() -> { table.layout(); table.edit(0, table.getColumn(ColumnKey.CONCENTRATION)); return null; });
            }
            Thread.sleep(50);
            editor = ProfilerTestApp.onFx(() -> table.lookup(".text-field") instanceof NumberField ? (NumberField) table.lookup(".text-field") : null);
        }
        // Copied to a final local because the lambda below needs an effectively final variable.
        final NumberField field = editor;
        ProfilerTestApp.onFx(() -> { field.setText("0.3"); Event.fireEvent(field, new ActionEvent()); return null; });
        // The map is read once; the loop below polls this same map object for the edited value.
        final ChannelMap now = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap());
        for (int i = 0; i < 100 && now.getConcentration(serine).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The typed 0.3 must come back as 0.3 millimolar; 1e-9 allows only rounding.
        assertEquals(0.3, now.getConcentration(serine).getMillimolar(), 1e-9);
    }
}
