/*
 * Checks autofit of a selected region-based library compound. The test builds a compound whose
 * single peak sits at the ppm of the open spectrum's top point and imports it. It enters the
 * compound into the profile unfitted, selects it, waits for the selection to load and fires the
 * autofit action. The fitted concentration must be positive and must bring the compound's curve at
 * that point to between half of the spectrum's value and just over it. Undo must then empty the
 * concentration, and redo must bring back the same one; the waits poll the live channel map.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Autofit (Shortcut+T) of a selected region-based library compound on the open spectrum: it gets a concentration, undoably. */
class RegionAutofitJobTest {

    @Test
    void autofitOfARegionBasedCompoundSetsAConcentrationThatReachesTheSpectrum() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("region-fit");
        ProfilerTestApp.open(ProfilerTestApp.cnx("region", dir));
        final SpectralAxis axis = ProfilerTestApp.onFx(() -> app.getOverlayLines().getAxis());
        final double[] data = axis.getData();
        // The top point is used both as an index into the data and, converted with ptsToPpm, as
        // the ppm of the compound's peak.
        final int top = ProfilerTestApp.topPoint(axis);
        final Compound region = regionCompound(axis.ptsToPpm(top), dir);

        final ChannelMap profile = new ChannelMap(); // the compound is in the table, not fitted yet
        // Only the fit style is set and no concentration, so getConcentration(region) stays empty
        // until the fit runs.
        profile.setFitStyle(region, AnalysisMethod.REGION_BASED);
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(profile); return null; });
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(region)); return null; });
        // Autofit is fired only after the selection has an entry for the compound; the loop waits
        // up to 10 s for it.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getOverlayLines().getCompoundSelection().getEntry(region)) == null; i++) {
            Thread.sleep(50); // the selected compound is loaded from the library on the worker
        }
        ProfilerTestApp.onFx(() -> { app.getSettings().autoFitAction.fire(); return null; });
        // The live channel map is read once; the loops and the undo and redo checks below all read
        // concentrations from this object.
        final ChannelMap map = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap());
        for (int i = 0; i < 200 && map.getConcentration(region).isEmpty(); i++) {
            Thread.sleep(50); // the fit runs on the Profiler's worker
        }
        final Concentration conc = map.getConcentration(region);
        assertTrue(conc.isFitted() && conc.getMillimolar() > 0, "region-based fit concentration: " + conc);

        // at that concentration the compound's line reaches the spectrum's peak without passing it
        final bratenia.ccma.compound.Compound line = LibraryDatabase.perform().loadCompound(region);
        line.setSpectralAxis(axis);
        line.setConcentration(conc);
        final double height = new CompoundSelectionShape(line, axis, null, true).evaluate(top);
        // If data[top] is 100, the height must lie above 50 and below 101. That is, the line
        // reaches at least half of the peak and passes it by less than 1%.
        assertTrue(height > 0.5 * data[top] && height < 1.01 * data[top], height + " against " + data[top]);

        // Undo is fired only once it is enabled, which shows that the fit was recorded as an
        // undoable step.
        assertNotNull(ProfilerTestApp.await(() -> app.getSettings().undoAction.isDisabled() ? null : true), "the fit is recorded for undo");
        ProfilerTestApp.onFx(() -> { app.getSettings().undoAction.fire(); return null; });
        assertNotNull(ProfilerTestApp.await(() -> map.getConcentration(region).isEmpty() ? true : null), "undo clears the fit");
        ProfilerTestApp.onFx(() -> { app.getSettings().redoAction.fire(); return null; });
        // Redo has to restore a concentration equal to the fitted one, not just any non-empty
        // value.
        assertNotNull(ProfilerTestApp.await(() -> conc.equals(map.getConcentration(region)) ? true : null), "redo fits it again");
    }

    /** A region-based compound with one peak at the ppm, imported into the library as a user adds one. */
    private static Compound regionCompound(final double ppm, final Path dir) throws Exception {
        final bratenia.ccma.compound.Compound c = new bratenia.ccma.compound.Compound();
        c.setId(UUID.randomUUID());
        c.setName("Region");
        c.setTimestamp(1L);
        c.setMethod(AnalysisMethod.REGION_BASED);
        c.setSpecFrequency(600);
        c.setPhRange(new Range(6, 8));
        c.addCluster();
        c.insertExpression(0, 0, Expression.of(ppm), Expression.of(35.0), Expression.of(1.0));
        c.setLowerBoundExpression(0, Expression.of(ppm - 0.1));
        c.setUpperBoundExpression(0, Expression.of(ppm + 0.1));
        final Path xcpd = dir.resolve("Region.xcpd");
        // Exports the compound to an .xcpd file in the temp directory and imports that file. It
        // throws if the export reports failure or if the first number the import returns is not 1.
        if (!new CompExporter().exportTo(c, xcpd) || new CompoundImporter().importPaths(Set.of(xcpd), null, null)[0] != 1) {
            throw new IllegalStateException("not imported");
        }
        // Returns the model compound that goes into the channel map and the selection.
        return c.getCompound();
    }
}
