/*
 * Moves the real mouse with a JavaFX Robot over the Profiler's graph. Each test checks that a drag
 * changes the thing under the pointer (the overview's zoom box, a selected region, the stack
 * slider's knob, a compound's cluster or height marker) and, where asserted, that the zoom range
 * stays as it was. All tests share one application and one opened profile, set up once in start,
 * and selectDragged builds one peak compound on first use that later tests reuse. Scene reads and
 * writes go through onFx on the FX thread, and waits go through ProfilerTestApp.await. Several
 * tests put modes, slider visibility or concentrations back at their end for the tests that
 * follow.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.c.c.chart.Marker;
import bratenia.ccma.a.c.c.chart.MarkerPane;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.profiler.cache.command.drag.DragCommand;
import bratenia.ccma.profiler.cache.command.drag.DragDelta;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.stack.overlay.StackSlider;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.events.FxThreads;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Real mouse drags on the Profiler's graph reach the layer dragged, not the zoom box. */
@Tag("display") // real mouse drags: run alone on the display (pom.xml)
class GraphDragJobsTest {
    /**
     * Shared by every test; set once in start before any test runs.
     */
    static ProfilerApplication app;

    /**
     * Short form of ProfilerTestApp.onFx, used for each read or write of the scene so it happens
     * on the FX thread.
     */
    static <T> T onFx(final Callable<T> task) throws Exception {
        return ProfilerTestApp.onFx(task);
    }

    @BeforeAll
    static void start() throws Exception {
        app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("drags", Files.createTempDirectory("graph-drags")));
    }

    /**
     * Screen coordinates of the centre of the node's local bounds, the point the Robot moves to;
     * drag calls it through onFx.
     */
    static Point2D centre(final Node n) {
        final Bounds b = n.localToScreen(n.getBoundsInLocal());
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    /** Drags the real mouse from the node's centre by (dx, dy) pixels, in steps as a user does. */
    static void drag(final Node from, final double dx, final double dy) throws Exception {
        // The node's window is focused before any press is made.
        FxThreads.runAndWait(() -> ((Window) from.getScene().getWindow()).requestFocus());
        // A JavaFX Robot must be created and used on the FX thread, so it is made through onFx and
        // driven inside runAndWait or runLater.
        final Robot robot = onFx(Robot::new);
        final Point2D p = onFx(() -> centre(from));
        FxThreads.runAndWait(() -> { robot.mouseMove(p); robot.mousePress(MouseButton.PRIMARY); });
        // Ten steps at fractions 0.1 to 1.0 of the distance. For dx of -40 the mouse goes to -4,
        // -8 and so on up to -40 pixels from the centre, 50 ms apart, so the handlers see a series
        // of drag events rather than one jump.
        for (int i = 1; i <= 10; i++) {
            final double f = i / 10.0;
            Thread.sleep(50);
            // runLater queues each move without waiting; the 300 ms sleep after the loop lets the
            // last moves be handled before the release.
            Platform.runLater(() -> robot.mouseMove(p.getX() + dx * f, p.getY() + dy * f));
        }
        Thread.sleep(300);
        FxThreads.runAndWait(() -> robot.mouseRelease(MouseButton.PRIMARY));
        // A further wait after the release so the drag's end is handled before the caller reads
        // the result.
        Thread.sleep(300);
    }

    /**
     * The spectrum view's zoom controller; most tests compare its zoom before and after a drag.
     */
    static ZoomController zoom() {
        return app.getSpectrumView().getZoomController();
    }

    @Test
    void draggingTheOverviewBoxMovesTheView() throws Exception {
        // Zooms to x 0.4 to 0.6 at full height, so the overview shows a box with room to move
        // left.
        onFx(() -> { zoom().applyZoom(new ZoomRange(0.4, 0.6, 0, 1), ZoomController.ZoomMode.SINGLE, true); return null; });
        // The second child of the overview's zoom mover is taken as the box.
        final Node box = await(() -> ((Parent) app.getGraphOverview().lookup("#zoom-mover")).getChildrenUnmodifiable().get(1));
        Thread.sleep(1600); // the box follows a zoom only 1.5 s after its last drag
        final double x0 = onFx(() -> zoom().getZoom().getX0());
        // A 40-pixel drag to the left; the view's x0 must then fall by more than 0.01.
        drag(box, -40, 0);
        assertTrue(onFx(() -> zoom().getZoom().getX0()) < x0 - 0.01, "the view moved left with the box");
    }

    @Test
    void aDragInSelectRegionModeSelectsTheRegion() throws Exception {
        // Select-region mode is turned on through the settings' action.
        onFx(() -> { app.getSettings().selectRegionAction.fire(); return null; });
        assertNotNull(await(() -> app.getOverlayLines().isSelectRegionMode() ? Boolean.TRUE : null), "select-region mode is on");
        await(() -> zoom().isAnimating() ? null : Boolean.TRUE); // a zoom still animating is no zoom box's
        final ZoomRange before = onFx(() -> zoom().getZoom());
        // An 80-pixel drag to the right from the centre of the whole spectrum view; in this mode
        // it must make a region and leave the zoom alone.
        drag(app.getSpectrumView(), 80, 0);
        final Range region = onFx(() -> app.getOverlayLines().getRegionInUnits(Unit.PTS));
        assertNotNull(region, "a region is selected");
        // The region in points must be wider than one point.
        assertTrue(region.getMax().doubleValue() - region.getMin().doubleValue() > 1, "the region spans the drag: " + region);
        assertEquals(before, onFx(() -> zoom().getZoom()), "no zoom box zoomed meanwhile");
        // Clears the region and the mode so later tests start without them.
        onFx(() -> { app.getOverlayLines().setRegionInUnits(null, null); app.getOverlayLines().setSelectRegionMode(false); return null; });
    }

    /** The stack slider, shown over the overlay added once. */
    static StackSlider stackSlider() throws Exception {
        // The overlay is added only when none is shown yet, so the tests that call this share one
        // overlay.
        if (onFx(() -> app.getOverlayLines().getOverlays().count()) == 0) {
            // The task runs in the background; the await below waits for exactly one overlay and a
            // document that is not busy.
            app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
        }
        assertNotNull(await(() -> app.getOverlayLines().getOverlays().count() == 1 && !app.getDocument().isBusy() ? Boolean.TRUE : null));
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(true); return null; });
        // The first visible StackSlider among the profiler view's lines.
        final StackSlider slider = await(() -> (StackSlider) app.getProfilerView().getLines().stream()
                .filter(w -> w instanceof StackSlider && w.isVisible()).findFirst().orElse(null));
        assertNotNull(slider, "the stack slider shows");
        await(() -> zoom().isAnimating() ? null : Boolean.TRUE); // a zoom still animating is no zoom box's
        return slider;
    }

    @Test
    void draggingTheStackSliderStacksTheOverlays() throws Exception {
        final StackSlider slider = stackSlider();
        final ZoomRange before = onFx(() -> zoom().getZoom());
        final Node knob = onFx(() -> slider.getChildrenUnmodifiable().get(3)); // the middle of the knob's three lines
        // A 60-pixel drag upward on the knob; stacked overlays show as a positive amount in the
        // overlay cache.
        drag(knob, 0, -60);
        assertTrue(onFx(() -> app.getOverlayLines().getOverlayCache().getAmount()) > 0, "the overlays are stacked");
        assertEquals(before, onFx(() -> zoom().getZoom()), "no zoom box zoomed meanwhile");
        // Hides the slider again for the tests that follow.
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(false); return null; });
    }

    @Test
    void theOverviewFollowsAStackSliderDrag() throws Exception {
        final StackSlider slider = stackSlider();
        // drawn is the counter of overview draws the test polls; it must rise after the drag.
        final AtomicInteger drawn = ProfilerTestApp.overviewDraws(app.getGraphOverview());
        // The current amount, which may be non-zero after the earlier slider test; the new drag
        // must change it.
        final double amount = onFx(() -> app.getOverlayLines().getOverlayCache().getAmount());
        drag(onFx(() -> slider.getChildrenUnmodifiable().get(3)), 0, -40); // the overlay is offset anew
        assertTrue(onFx(() -> app.getOverlayLines().getOverlayCache().getAmount()) != amount, "the overlays are stacked anew");
        assertNotNull(await(() -> drawn.get() > 0 ? Boolean.TRUE : null), "the overview follows the stacking");
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(false); return null; });
    }

    /**
     * The compound built by selectDragged, kept across tests so it is exported, imported and
     * loaded only once.
     */
    private static Compound dragged;

    /** A compound of one peak on the spectrum's line, in the library and the profile, selected. */
    private static Compound selectDragged() throws Exception {
        // Full zoom first on every call, so the compound's markers lie in view.
        onFx(() -> { zoom().applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, true); return null; });
        if (dragged == null) {
            final SpectralAxis axis = onFx(() -> app.getOverlayLines().getSpectralAxis());
            // Built as the compound type of the compound package, then exported and imported;
            // getCompound at the end gives the app's Compound that the field holds.
            final bratenia.ccma.compound.Compound c = new bratenia.ccma.compound.Compound();
            c.setId(UUID.randomUUID());
            c.setName("Dragged");
            c.setTimestamp(1L);
            c.setMethod(AnalysisMethod.PEAK_BASED);
            c.setSpecFrequency(600);
            c.setPhRange(new Range(6, 8));
            c.addCluster();
            // One cluster, one row, placed at the ppm of ProfilerTestApp.topPoint on this axis so
            // the compound's line sits on the spectrum's line. The other two expressions are given
            // as they stand, the first of them being 20 divided by getHzWidth.
            c.insertExpression(0, 0, Expression.of(axis.ptsToPpm(ProfilerTestApp.topPoint(axis))), Expression.of(20 / axis.getHzWidth()), Expression.of(3.0));
            final Path xcpd = Files.createTempDirectory("graph-drags").resolve("Dragged.xcpd");
            // Exported to a .xcpd file and imported back; the import's first count must be one, so
            // the compound is in the library.
            assertTrue(new CompExporter().exportTo(c, xcpd));
            assertEquals(1, new CompoundImporter().importPaths(Set.of(xcpd), null, null)[0]);
            dragged = c.getCompound();
            final ChannelMap map = new ChannelMap();
            // A concentration of 1.0 in a fresh channel map puts the compound in the profile once
            // the map is set as the metaprofile.
            map.setConcentration(dragged, Concentration.of(1.0));
            onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
            // Waits until the profiles hold an entry for the compound, so its markers can exist
            // before a test looks for them.
            assertNotNull(await(() -> app.getOverlayLines().getProfiles().getEntry(dragged)), "the compound is loaded");
        }
        // The selection is set on every call, since another test may have changed it.
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(dragged)); return null; });
        return dragged;
    }

    /** The handle of the selected compound's first marker on that axis (horizontal: its clusters; vertical: its height). */
    private static Node markerHandle(final Orientation axis) throws Exception {
        // Scans the marker pane's children for the first visible Marker of the given orientation,
        // and within it for the child whose user data is that marker. That child is the handle
        // returned.
        final Node handle = await(() -> {
            for (final Node m : ((Parent) app.getSpectrumView().lookup("#cluster-axis-triangles")).getChildrenUnmodifiable()) {
                if (m instanceof Marker && m.isVisible() && ((Marker) m).getOrientation() == axis) {
                    for (final Node n : ((Parent) m).getChildrenUnmodifiable()) {
                        if (n.getUserData() == m) {
                            return n;
                        }
                    }
                }
            }
            return null;
        });
        assertNotNull(handle, "the selected compound's markers show");
        await(() -> zoom().isAnimating() ? null : Boolean.TRUE); // a zoom still animating is no zoom box's
        return handle;
    }

    @Test
    void draggingAClusterMarkerMovesTheCluster() throws Exception {
        selectDragged();
        final Node handle = markerHandle(Orientation.HORIZONTAL);
        // ppm of cluster 0, row 0 of the selected compound before the drag.
        final double ppm = onFx(() -> app.getOverlayLines().getSelectedCompoundDetails().getPpm(0, 0));
        // ppm covered by one pixel: the ppm at getHorizontalScale points minus the ppm at point 0.
        // Its sign follows the axis, so ppm - 30 * ppmPerPixel is where a 30-pixel left drag
        // should take the cluster.
        final double ppmPerPixel = onFx(() -> {
            final SpectralAxis axis = app.getOverlayLines().getSpectralAxis();
            return axis.ptsToPpm(app.getSpectrumView().getHorizontalScale()) - axis.ptsToPpm(0);
        });
        final ZoomRange before = onFx(() -> zoom().getZoom());
        drag(handle, -30, 0);
        // A tolerance of six pixels' worth of ppm allows for the drag's steps; abs keeps it
        // positive whatever the axis's direction.
        assertEquals(ppm - 30 * ppmPerPixel, onFx(() -> app.getOverlayLines().getSelectedCompoundDetails().getPpm(0, 0)),
                Math.abs(6 * ppmPerPixel), "the cluster moved with the mouse");
        assertEquals(before, onFx(() -> zoom().getZoom()), "no zoom box zoomed meanwhile");
    }

    @Test
    void draggingTheHeightMarkerScalesTheConcentration() throws Exception {
        final Compound key = selectDragged();
        final Node handle = markerHandle(Orientation.VERTICAL);
        // The marker's height in data units, read from its pixel position through the view's
        // vertical conversion.
        final Callable<Double> height = () -> app.getSpectrumView().toDataCoordinate(((Marker) handle.getUserData()).getPixelPosition(), false);
        // A low concentration of 0.05 puts the marker low, so a 40-pixel rise stays in view.
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.05)); return null; });
        await(() -> height.call() < app.getSpectrumView().getVisibleArea().getMaxY() / 2 ? Boolean.TRUE : null); // the marker in view
        final Callable<Double> conc = () -> app.getOverlayLines().getChannelMap().getConcentration(key).getMillimolar();
        final double height0 = onFx(height);
        final double conc0 = onFx(conc);
        final double ppm = onFx(() -> app.getOverlayLines().getSelectedCompoundDetails().getPpm(0, 0));
        drag(handle, 0, -40);
        final double height1 = onFx(height);
        // The marker must rise by more than 10 percent.
        assertTrue(height1 > height0 * 1.1, "the marker rose: " + height0 + " to " + height1);
        // The concentration must scale as the height: if the height grows by 1.5, so must the
        // concentration, within a tenth of that ratio.
        assertEquals(height1 / height0, onFx(conc) / conc0, 0.1 * height1 / height0, "the concentration follows the height");
        // Only the height may change; the cluster's ppm must stay within 1e-9.
        assertEquals(ppm, onFx(() -> app.getOverlayLines().getSelectedCompoundDetails().getPpm(0, 0)), 1e-9, "the clusters stay");
    }

    @Test
    void quickDragsOfTheHeightMarkerEndAtTheMouseAlsoBelowTheAxisAndBack() throws Exception {
        final Compound key = selectDragged();
        final Node handle = markerHandle(Orientation.VERTICAL);
        // The handle's grandparent is the MarkerPane; its drag method is called directly later to
        // give exact pixel steps.
        final MarkerPane pane = (MarkerPane) handle.getParent().getParent();
        final Callable<Double> pixel = () -> ((Marker) handle.getUserData()).getPixelPosition();
        final Callable<Double> conc = () -> app.getOverlayLines().getChannelMap().getConcentration(key).getMillimolar();
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.05)); return null; });
        await(() -> app.getSpectrumView().toDataCoordinate(pixel.call(), false) < app.getSpectrumView().getVisibleArea().getMaxY() / 2 ? Boolean.TRUE : null);
        final double y0 = onFx(pixel);
        // ratio is the data height 40 pixels above the marker over the height at it; a 40-pixel
        // rise should multiply 0.05 by this ratio.
        final double ratio = onFx(() -> app.getSpectrumView().toDataCoordinate(y0 - 40, false) / app.getSpectrumView().toDataCoordinate(y0, false));
        // a real quick drag: the button is released as soon as the mouse is there
        await(() -> Window.getWindows().stream().filter(Window::isShowing).count() == 1 ? Boolean.TRUE : null); // no dialog over the handle
        FxThreads.runAndWait(() -> ((Window) handle.getScene().getWindow()).requestFocus());
        final Robot robot = onFx(Robot::new);
        final Point2D p = onFx(() -> centre(handle));
        // The whole quick drag runs in one FX task with no sleeps: press, 20 pixels down, then 40
        // pixels up from the start, and release.
        FxThreads.runAndWait(() -> { robot.mouseMove(p); robot.mousePress(MouseButton.PRIMARY); robot.mouseMove(p.getX(), p.getY() + 20);
            robot.mouseMove(p.getX(), p.getY() - 40); robot.mouseRelease(MouseButton.PRIMARY); });
        // The end concentration must be within 1 percent of 0.05 times ratio, so the 20-pixel dip
        // on the way must not remain.
        assertNotNull(await(() -> Math.abs(conc.call() - 0.05 * ratio) < 0.01 * 0.05 * ratio ? Boolean.TRUE : null), "the quick drag ends at the mouse: " + onFx(conc));

        // Resets to 0.05 and waits for the marker back at its start pixel y0 before the second
        // case.
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.05)); return null; });
        await(() -> Math.abs(pixel.call() - y0) < 1 ? Boolean.TRUE : null);
        final double height0 = onFx(() -> app.getSpectrumView().toDataCoordinate(y0, false));
        // Thirty pixels below the pixel of data height 0, that is below the x axis, since pixel y
        // grows downward.
        final double below = onFx(() -> app.getSpectrumView().toPixelCoordinate(0.0, false)) + 30;
        // the steps of a quick drag come before the marker is drawn again: down past the axis, then up above where it started
        final double[] path = {y0, y0 + 10, below, y0 - 10, y0 - 40};
        // Each step passes the context returned by the previous pane.drag, starting from null, as
        // one drag's series of moves; the last pixel, y0 - 40, gives the data height mouse.
        final double mouse = onFx(() -> {
            Object context = null;
            for (int i = 1; i < path.length; i++) {
                context = pane.drag(handle, new Point2D(0, path[i - 1]), new Point2D(0, path[i]), context);
            }
            return app.getSpectrumView().toDataCoordinate(path[path.length - 1], false);
        });
        // The concentration must be 0.05 scaled by the mouse's height over the start height; a
        // mouse at twice height0 gives 0.1.
        assertNotNull(await(() -> Math.abs(conc.call() - 0.05 * mouse / height0) < 1e-6 ? Boolean.TRUE : null), "the concentration is the mouse's height");
        assertNotNull(await(() -> Math.abs(pixel.call() - path[path.length - 1]) < 2 ? Boolean.TRUE : null), "the marker is drawn at the mouse");
        // A new drag with a null context, from the last point to below the axis.
        onFx(() -> pane.drag(handle, new Point2D(0, path[path.length - 1]), new Point2D(0, below), null));
        // Below the axis the concentration must be exactly 0.
        assertNotNull(await(() -> conc.call() == 0.0 ? Boolean.TRUE : null), "below the axis it is 0");
        // below was the zero pixel plus 30, so this is the zero pixel, where a marker at
        // concentration 0 is drawn.
        final double axis = below - 30;
        await(() -> Math.abs(pixel.call() - axis) < 2 ? Boolean.TRUE : null);
        // A fresh drag from 0 back to y0 must restore 0.05, the concentration that height had.
        onFx(() -> pane.drag(handle, new Point2D(0, axis), new Point2D(0, y0), null));
        assertNotNull(await(() -> Math.abs(conc.call() - 0.05) < 0.001 ? Boolean.TRUE : null), "a new drag from 0 raises it");
    }

    @Test
    void dragsFromATyped0RaiseTheCompoundToTheMouse() throws Exception {
        final Compound key = selectDragged();
        final Node handle = markerHandle(Orientation.VERTICAL);
        final MarkerPane pane = (MarkerPane) handle.getParent().getParent();
        final Callable<Double> pixel = () -> ((Marker) handle.getUserData()).getPixelPosition();
        final Callable<Double> conc = () -> app.getOverlayLines().getChannelMap().getConcentration(key).getMillimolar();
        // Three points past ProfilerTestApp.topPoint, on the peak's flank, where the compound's
        // line has a height that follows its concentration.
        final int flank = ProfilerTestApp.topPoint(onFx(() -> app.getOverlayLines().getSpectralAxis())) + 3;
        // The compound's line at that point, evaluated through a CompoundSelectionShape made for
        // the selected compound.
        final Callable<Double> lineAtFlank = () -> new CompoundSelectionShape(app.getOverlayLines().getCompoundSelection().getCompound(key), null, app).evaluate(flank);
        final double zero = onFx(() -> app.getSpectrumView().toPixelCoordinate(0.0, false));
        // A mouse 60 pixels above the zero pixel; height is its data value.
        final double mouse = zero - 60;
        final double height = onFx(() -> app.getSpectrumView().toDataCoordinate(mouse, false));
        // Two cases. In the first, 0 is typed. In the second, 0.05 is typed and the line is then
        // dragged down to 0 at the flank. Each case then drags the marker from 0 to the mouse.
        for (final boolean lineDraggedTo0 : new boolean[] {false, true}) {
            onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(lineDraggedTo0 ? 0.05 : 0.0)); return null; }); // typed
            if (lineDraggedTo0) { // grabbed on its flank, as its line gives the step
                // Waits for 0.05 to be in effect and takes the line's value at the flank as the
                // grab point.
                final double grabbed = await(() -> conc.call() == 0.05 ? lineAtFlank.call() : null);
                // Drags the grab point at the flank down to 0 as the first step of a line drag.
                onFx(() -> { app.execute(DragDelta.create(app, key, new Point2D(flank, grabbed), new Point2D(flank, 0.0), true)); return null; });
            }
            // In both cases the concentration must be 0 and the marker on the zero pixel before
            // the marker drag.
            assertNotNull(await(() -> conc.call() == 0.0 && Math.abs(pixel.call() - zero) < 2 ? Boolean.TRUE : null));
            onFx(() -> pane.drag(handle, new Point2D(0, zero), new Point2D(0, mouse), null));
            assertNotNull(await(() -> Math.abs(pixel.call() - mouse) < 2 ? Boolean.TRUE : null), "the marker dragged from 0 ends at the mouse: " + onFx(pixel) + " for " + mouse);
        }
        // The concentration the marker drag from 0 gave; the two cases below must reach the same
        // height.
        final double markerConc = onFx(conc);
        // From 0 again, DragDelta is made from the height alone, the form the message calls an
        // Up-key nudge; it must give markerConc within 1 percent.
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.0)); app.execute(DragDelta.create(app, key, height, true)); return null; });
        assertNotNull(await(() -> Math.abs(conc.call() - markerConc) < 0.01 * markerConc ? Boolean.TRUE : null), "an Up-key nudge from 0 raises the marker by its step: " + onFx(conc));
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.0)); return null; });
        await(() -> conc.call() == 0.0 ? Boolean.TRUE : null);
        // A line drag from 0 at the flank up to height; the line at the flank must then equal
        // height within a millionth of it.
        onFx(() -> { app.execute(DragDelta.create(app, key, new Point2D(flank, 0.0), new Point2D(flank, height), true)); return null; });
        assertNotNull(await(() -> Math.abs(lineAtFlank.call() - height) < 1e-6 * height ? Boolean.TRUE : null), "the line dragged from 0 reaches the mouse where it was grabbed: " + onFx(lineAtFlank) + " for " + height);
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.05)); return null; }); // as the other drags find it
        // height maps to markerConc, so concentration 0.05 maps to a data height of 0.05 * height
        // / markerConc, and the marker must sit at that pixel.
        final double at005 = onFx(() -> app.getSpectrumView().toPixelCoordinate(0.05 * height / markerConc, false));
        await(() -> Math.abs(pixel.call() - at005) < 1 ? Boolean.TRUE : null);
    }

    @Test
    void oneUndoTakesBackADragOfTheCompoundsLineAndOneRedoRedoesIt() throws Exception {
        final Compound key = selectDragged();
        onFx(() -> { app.getOverlayLines().getChannelMap().setConcentration(key, Concentration.of(0.05)); return null; });
        final Callable<Double> conc = () -> app.getOverlayLines().getChannelMap().getConcentration(key).getMillimolar();
        final Callable<Double> ppm = () -> app.getOverlayLines().getSelectedCompoundDetails().getPpm(0, 0);
        final double ppm0 = onFx(ppm);
        // two steps of one drag of the compound's line, each doubling its height and moving it, as its line gives them on the FX thread
        for (int i = 0; i < 2; i++) {
            // Step 0 goes from (100, 1) to (110, 2) and step 1 from (120, 2) to (130, 4); each
            // doubles y, so 0.05 becomes 0.2.
            final Point2D from = new Point2D(100 + 10 * i, 1 << i);
            final Point2D to = new Point2D(110 + 10 * i, 2 << i);
            // Only step 0 is marked as first, so both steps belong to one drag.
            final boolean first = i == 0;
            // One DragCommand carries the concentration delta and the move of cluster 0 together.
            onFx(() -> { app.execute(new DragCommand(app, DragDelta.create(app, key, from, to, first),
                    SelectionDrag.create(app, Set.of(new Cluster(key, 0)), from, to, first))); return null; });
        }
        // 0.2 is 0.05 doubled twice, and the ppm must have moved.
        assertNotNull(await(() -> conc.call() == 0.2 && Math.abs(ppm.call() - ppm0) > 1e-6 ? Boolean.TRUE : null), "the drag is done");
        final double ppm1 = onFx(ppm);
        // A single undo must bring back both 0.05 and the original ppm.
        onFx(() -> { app.getSettings().undoAction.fire(); return null; });
        assertNotNull(await(() -> conc.call() == 0.05 && Math.abs(ppm.call() - ppm0) < 1e-9 ? Boolean.TRUE : null), "one undo takes back the whole drag");
        // A single redo must restore 0.2 and the moved ppm ppm1.
        onFx(() -> { app.getSettings().redoAction.fire(); return null; });
        assertNotNull(await(() -> conc.call() == 0.2 && Math.abs(ppm.call() - ppm1) < 1e-9 ? Boolean.TRUE : null), "one redo gives the drag's result");
    }
}
