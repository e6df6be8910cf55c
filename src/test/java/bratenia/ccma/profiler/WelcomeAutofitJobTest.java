/*
 * Drives one autofit through the running Profiler. It imports the welcome directory's compound
 * file, opens the welcome profile, makes a one-compound set holding Ethanol both active and
 * selected, and then fires the autofit action from the settings. Two polling loops give the worker
 * at most 200 × 50 ms, 10 s, each: first for the selection's entry, then for a concentration. The
 * fitted value is then checked against the concentration column of the compounds table's first
 * row.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.table.ConfigurableTableView;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Autofit of the welcome Ethanol (two clusters, not yet in the profile) on the welcome sample: its concentration reaches the table. */
class WelcomeAutofitJobTest {

    @Test
    void autofitOfTheSelectedEthanolSetsItsConcentration() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path welcome = ProfilePaths.welcomeDirectory();
        new CompoundImporter().importPaths(Set.of(welcome.resolve("compound.xcpd").toAbsolutePath()), null, null);
        ProfilerTestApp.open(welcome.resolve("profiler.cnx").toAbsolutePath());
        // Built by hand with a fixed identifier, creation time and name; this same instance is
        // passed to the selection, getEntry and getConcentration below.
        final Compound ethanol = new Compound(UUID.fromString("5f0c7a52-2d7e-4f0b-9a51-3c1e8b7d2e11"), 1765000000000L, "Ethanol");
        // Without this round trip, the sets set next could be applied before that clearing runs,
        // and then be lost.
        ProfilerTestApp.onFx(() -> null); // a new profile clears the active sets on a later pulse
        ProfilerTestApp.onFx(() -> {
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), "Welcome", Set.of(ethanol))));
            app.getOverlayLines().setSelectedCompounds(Set.of(ethanol));
            return null;
        });
        // The autofit is fired only once the selection holds an entry for Ethanol, or after 10 s
        // if none arrives.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getOverlayLines().getCompoundSelection().getEntry(ethanol)) == null; i++) {
            Thread.sleep(50); // the selected compound is loaded from the library on the worker
        }
        ProfilerTestApp.onFx(() -> { app.getSettings().autoFitAction.fire(); return null; });
        Concentration conc = Concentration.UNKNOWN;
        // conc starts as UNKNOWN, which counts as empty. If it is still empty after 200 tries,
        // isFitted below fails and prints the value.
        for (int i = 0; i < 200 && conc.isEmpty(); i++) {
            Thread.sleep(50); // the fit runs on the Profiler's worker
            conc = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap().getConcentration(ethanol));
        }
        assertTrue(conc.isFitted(), "Ethanol after autofit: " + conc);
        // A tolerance of 0.01 passes anything from 0.239 to 0.259 mM.
        assertEquals(0.249, conc.getMillimolar(), 0.01);
        final ConfigurableTableView table = ProfilerTestApp.onFx(() -> (ConfigurableTableView) app.getCompoundsPane());
        // Row 0 is read, so Ethanol must be the table's first row. The cell holds a Number, which
        // is compared to the fitted value within 1e-9.
        final double shown = ProfilerTestApp.onFx(() -> ((Number) table.getColumn(ColumnKey.CONCENTRATION).getCellObservableValue(0).getValue()).doubleValue());
        assertEquals(conc.getMillimolar(), shown, 1e-9, "the table's concentration");
    }
}
