/*
 * Imports a peak-based compound with one peak at point 300 and adds it to a profile at
 * concentration 1. After waiting for the library entry to load, it edits the concentration to 2.
 * It then checks the largest sum-line total against the peak amplitude times the axis' SI width,
 * within 1%. It also checks the stored concentration, scaled to an area, against
 * DistributionFactory.peakArea of that height and width.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A concentration edit redraws a peak-based compound's line in the sum line with the height and width of its peak. */
class PeakLineJobTest {

    @Test
    void theSumLineHasThePeaksHeightAndWidthAfterAConcentrationEdit() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("peak-line");
        ProfilerTestApp.open(ProfilerTestApp.cnx("peak-line", dir));
        final SpectralAxis axis = ProfilerTestApp.onFx(() -> app.getOverlayLines().getSpectralAxis());
        final Compound key = peakCompound(axis.ptsToPpm(300), 20 / axis.getHzWidth(), dir); // about 20 points wide

        final ChannelMap profile = new ChannelMap();
        profile.setFitStyle(key, AnalysisMethod.PEAK_BASED);
        profile.setConcentration(key, Concentration.of(1.0));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(profile); return null; });
        // Polls for up to about 10 seconds until the profile holds an entry for the key.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getOverlayLines().getProfiles().getEntry(key)) == null; i++) {
            Thread.sleep(50); // the compound is loaded from the library on the worker
        }
        // The fixed half-second pause lets the first drawing finish, so the totals read below come
        // from the redraw after the edit.
        Thread.sleep(500); // the loaded compound is drawn first; the edit below redraws it
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().getChannels().setConcentration(key, Concentration.of(2.0)); return null; });

        // Height and width come from the loaded compound's cluster 0, peak 0, scaled by the axis'
        // SI and Hz widths.
        final bratenia.ccma.compound.Compound peak = ProfilerTestApp.onFx(() -> app.getOverlayLines().getProfiles().getEntry(key));
        final double height = axis.getSiWidth() * peak.getPeakAmplitude(0, 0), width = axis.getHzWidth() * peak.getPeakLineWidth(0, 0);
        final double top = ProfilerTestApp.onFx(() -> Arrays.stream(app.getProfileCache().getStore().getTotals()).max().getAsDouble());
        // The tolerance is 1% of the height, so a height of 3.0 allows 0.03.
        assertEquals(height, top, 0.01 * height);
        // The stored concentration times the axis' concentration scale gives the area. It must
        // equal peakArea(height, width) to within one part in a million.
        final double area = ProfilerTestApp.onFx(() -> app.getProfileCache().getStore().getConcentrationOf(null, key).getValue())
            * axis.getConcentrationScale();
        assertEquals(DistributionFactory.peakArea(height, width), area, 1e-6 * area);
    }

    /** A peak-based compound with one peak (height 3 SI) at the ppm, imported into the library as a user adds one. */
    private static Compound peakCompound(final double ppm, final double width, final Path dir) throws Exception {
        final bratenia.ccma.compound.Compound c = new bratenia.ccma.compound.Compound();
        c.setId(UUID.randomUUID());
        c.setName("PeakLine");
        c.setTimestamp(1L);
        c.setMethod(AnalysisMethod.PEAK_BASED);
        c.setSpecFrequency(600);
        c.setPhRange(new Range(6, 8));
        c.addCluster();
        // Position, width and amplitude 3.0 go to cluster 0, index 0, which are the indexes the
        // test reads back with getPeakAmplitude and getPeakLineWidth.
        c.insertExpression(0, 0, Expression.of(ppm), Expression.of(width), Expression.of(3.0));
        final Path xcpd = dir.resolve("PeakLine.xcpd");
        // Throws if the export fails or the import does not count exactly one file, so the test
        // never runs without the compound in the library.
        if (!new CompExporter().exportTo(c, xcpd) || new CompoundImporter().importPaths(Set.of(xcpd), null, null)[0] != 1) {
            throw new IllegalStateException("not imported");
        }
        return c.getCompound();
    }
}
