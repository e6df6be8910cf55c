/*
 * Builds two region-based compounds and imports them into the library. One has a doublet at the
 * ppm of the spectrum's top point and the other sits 2 ppm away. Both go into a profile and an
 * active compound set so that the compound table lists them. The test then moves a made-up mouse
 * event to the top point's pixel and fires the first context-menu item, and it expects only the
 * near compound to stay in the table. Every read and write of UI state goes through onFx, and each
 * wait polls at most 200 times at 50 ms.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** The graph's context menu "filter by location": the compound table keeps the compounds with a peak under the mouse. */
class LocationFilterJobTest {

    /** A region-based compound with a doublet 0.002 ppm wide around the ppm (the library keeps 4 decimals), imported into the library. */
    private static Compound peakAt(final String name, final double ppm, final Path dir) throws Exception {
        // Peaks at ppm - 0.001 and ppm + 0.001 give the doublet its 0.002 ppm spread: at ppm 3.0
        // they sit at 2.999 and 3.001.
        final bratenia.ccma.compound.Compound c = new bratenia.ccma.compound.Compound();
        c.setId(UUID.randomUUID());
        c.setName(name);
        c.setTimestamp(1L);
        c.setMethod(AnalysisMethod.REGION_BASED);
        c.setSpecFrequency(600);
        c.setPhRange(new Range(6, 8));
        c.addCluster();
        c.insertExpression(0, 0, Expression.of(ppm - 0.001), Expression.of(35.0), Expression.of(1.0));
        c.insertExpression(0, 1, Expression.of(ppm + 0.001), Expression.of(35.0), Expression.of(1.0));
        final Path xcpd = dir.resolve(name + ".xcpd");
        // A failed export, or an import whose first count is not exactly 1, throws here so the
        // test never runs against a library without the compound.
        if (!new CompExporter().exportTo(c, xcpd) || new CompoundImporter().importPaths(Set.of(xcpd), null, null)[0] != 1) {
            throw new IllegalStateException("not imported: " + name);
        }
        // The returned model compound is the key that ChannelMap, the compound set and the
        // selection lookups use.
        return c.getCompound();
    }

    private static List<String> rows(final ProfilerApplication app, final int count) throws Exception {
        // Sorting the names makes the comparison independent of the table's row order.
        final Callable<List<String>> names = () -> ((List<?>) app.getCompoundsPane().getItems()).stream()
                .map(row -> ((BaseCompound) row).getCompound().getName()).sorted().collect(Collectors.toList());
        // Stops once the table has count rows or after about 10 seconds; after a timeout the
        // current list is returned anyway, so the assertion shows the names that are actually
        // there.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(names).size() != count; i++) {
            Thread.sleep(50); // the table and the compound cache load in the background
        }
        return ProfilerTestApp.onFx(names);
    }

    @Test
    void filterByLocationKeepsTheCompoundWithAPeakUnderTheMouse() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("location-filter");
        ProfilerTestApp.open(ProfilerTestApp.cnx("location", dir));
        final SpectralAxis axis = ProfilerTestApp.onFx(() -> app.getOverlayLines().getAxis());
        final int top = ProfilerTestApp.topPoint(axis);
        final Compound near = peakAt("Near", axis.ptsToPpm(top), dir);
        // Putting Far 2.0 ppm further along keeps its peaks away from the mouse position, so the
        // filter should drop it.
        final Compound far = peakAt("Far", axis.ptsToPpm(top) + 2.0, dir);
        final ChannelMap map = new ChannelMap();
        map.setFitStyle(near, AnalysisMethod.REGION_BASED);
        map.setFitStyle(far, AnalysisMethod.REGION_BASED);
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        // This empty round trip lets the pending pulse clear the sets first; otherwise it would
        // remove the set added next.
        ProfilerTestApp.onFx(() -> null); // a new profile clears the active sets on a later pulse
        ProfilerTestApp.onFx(() -> {
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), "Located", Set.of(near, far))));
            return null;
        });
        assertEquals(List.of("Far", "Near"), rows(app, 2));
        // Waits until the compound selection has an entry for both compounds, since the filter can
        // only match peaks of compounds that are loaded.
        for (int i = 0; i < 200 && ProfilerTestApp.onFx(() -> app.getOverlayLines().getCompoundSelection().getEntry(near) == null
                || app.getOverlayLines().getCompoundSelection().getEntry(far) == null); i++) {
            Thread.sleep(50); // the filter looks at the peaks of loaded compounds
        }
        final int peak = top;
        ProfilerTestApp.onFx(() -> {
            final SpectrumPlotCanvas canvas = app.getProfilerView();
            // Converts the top point index to a canvas x, so the mouse-moved event puts the
            // pointer over Near's doublet.
            final double x = canvas.toPixelX(peak, true);
            canvas.trackMouse(new MouseEvent(MouseEvent.MOUSE_MOVED, x, 10, x, 10, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            final ContextMenu menu = canvas.getContextMenu();
            menu.show(canvas, 0, 0); // as a right click does
            // The test relies on the location filter being the menu's first item.
            menu.getItems().get(0).fire();
            menu.hide();
            return null;
        });
        assertEquals(List.of("Near"), rows(app, 1));
    }
}
