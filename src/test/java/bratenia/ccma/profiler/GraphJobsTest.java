/*
 * Checks the Profiler's shared graph mostly by firing synthetic mouse events and actions on the FX
 * thread rather than moving the real mouse. Tests compare the zoom, overlay cache, legend model,
 * region, widgets and node bounds before and after each step. All tests share one application and
 * one opened profile from start. overlay adds the welcome sample's overlay once and caches it,
 * slider shows the stack slider over it, and find and menuItem search the scene and the menus
 * depth-first. Tests that change the zoom, region, mode, legend or the FX thread's uncaught
 * handler put it back in finally blocks or at their end.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.c.c.chart.AxisTicks;
import bratenia.ccma.a.c.c.chart.YAxis;
import bratenia.ccma.a.c.c.regionselect.RegionSelectTool;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayLine;
import bratenia.ccma.stack.overlay.StackSlider;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shared graph in the Profiler: a short drag on the plot, the legend's colours and hiding, the stack slider, the graph's menu items. */
class GraphJobsTest {
    /**
     * Shared by every test; set once in start.
     */
    private static ProfilerApplication app;

    private static <T> T onFx(final Callable<T> task) throws Exception {
        return ProfilerTestApp.onFx(task);
    }

    @BeforeAll
    static void start() throws Exception {
        app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("graph", Files.createTempDirectory("graph-jobs")));
    }

    /**
     * Cached so the overlay is added to the document only once; the method is synchronized on the
     * class so the check and the set happen together.
     */
    private static Overlay overlay;

    /** The welcome sample's overlay spectrum, added once as File > Import adds it. */
    private static synchronized Overlay overlay() throws Exception {
        if (overlay == null) {
            // Submitted as a background task; the await below waits until the document holds
            // exactly one overlay and is not busy, then takes the first overlay.
            app.submitTask(new AddOverlayTask(app, ProfilePaths.welcomeDirectory().resolve("overlay.cnx")));
            overlay = await(() -> app.getOverlayLines().getOverlays().count() == 1 && !app.getDocument().isBusy()
                    ? app.getOverlayLines().getOverlays().getOverlays().first() : null);
        }
        return overlay;
    }

    /**
     * Makes sure the overlay exists, shows the slider and returns the first visible StackSlider
     * among the spectrum view's widgets.
     */
    private static StackSlider slider() throws Exception {
        overlay();
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(true); return null; });
        return await(() -> (StackSlider) app.getSpectrumView().getWidgets().stream()
                .filter(w -> w instanceof StackSlider && w.isVisible()).findFirst().orElse(null));
    }

    /**
     * Depth-first search: the node itself if it has the type, otherwise the first match among its
     * children in order. A node that is not a Parent and does not match gives null.
     */
    private static <T> T find(final Node n, final Class<T> type) {
        if (type.isInstance(n)) {
            return type.cast(n);
        }
        for (final Node child : n instanceof Parent ? ((Parent) n).getChildrenUnmodifiable() : List.<Node>of()) {
            final T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Compares each item's text with underscores removed. A Menu's own text is checked before its
     * items, and the first match in order wins; null means no item has the text.
     */
    private static MenuItem menuItem(final List<MenuItem> items, final String text) {
        for (final MenuItem item : items) {
            if (item.getText() != null && text.equals(item.getText().replace("_", ""))) { // without the mnemonic mark
                return item;
            }
            final MenuItem inner = item instanceof Menu ? menuItem(((Menu) item).getItems(), text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Fires a mouse event whose x and y serve as both scene and screen coordinates, with the
     * primary button, a click count of 1, no modifier keys, the primary-button-down flag set, and
     * no pick result.
     */
    private static void mouse(final Node on, final EventType<MouseEvent> type, final double x, final double y) {
        Event.fireEvent(on, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void aDragOfTwoPixelsOnThePlotZoomsNothingAndFailsNot() throws Exception {
        final SpectrumPlotCanvas canvas = app.getSpectrumView();
        // Exceptions from FX event handlers reach the FX thread's uncaught handler; the test swaps
        // in one that collects them and restores the old one in finally.
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler before = onFx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)); return null; });
        try {
            final ZoomRange zoom = onFx(() -> canvas.getZoomController().getZoom());
            onFx(() -> {
                // Press at (200, 100), drags of one and two pixels, release two pixels right and
                // one down: too small for a zoom box, so the zoom must stay as it was and nothing
                // may be thrown.
                mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 100);
                mouse(canvas, MouseEvent.MOUSE_DRAGGED, 201, 101);
                mouse(canvas, MouseEvent.MOUSE_DRAGGED, 202, 101);
                mouse(canvas, MouseEvent.MOUSE_RELEASED, 202, 101);
                return null;
            });
            assertTrue(uncaught.isEmpty(), "uncaught on the FX thread: " + uncaught);
            assertEquals(zoom, onFx(() -> canvas.getZoomController().getZoom()));
        } finally {
            onFx(() -> { Thread.currentThread().setUncaughtExceptionHandler(before); return null; });
        }
    }

    @Test
    void anOverlayIsDrawnInItsLegendColour() throws Exception {
        final Overlay added = overlay();
        assertNotNull(added, "the overlay is added");
        // The first OverlayLine anywhere in the window's scene, awaited until one is drawn.
        final OverlayLine line = await(() -> find(app.getWindow().getScene().getRoot(), OverlayLine.class));
        assertNotNull(line, "the overlay is drawn");
        // The drawn line's colour must equal the legend model's colour for that overlay.
        assertEquals(onFx(() -> app.getOverlayLines().getLegendModel().getColor(added)), onFx(line::getColor));
    }

    @Test
    void theStackSlidersBarIsALightShadeOfItsColour() throws Exception {
        final StackSlider slider = slider();
        assertNotNull(slider, "the stack slider shows");
        // The first Rectangle among the slider's children is taken as its bar.
        final Color bar = onFx(() -> (Color) ((Rectangle) slider.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Rectangle).findFirst().get()).getFill());
        // Brightness above 0.9 and saturation below 0.1 in HSB: a pale tint close to white.
        assertTrue(bar.getBrightness() > 0.9 && bar.getSaturation() < 0.1, "near white: " + bar);
    }

    @Test
    void theStackSlidersMenuAsksForTheOffset() throws Exception {
        final StackSlider slider = slider();
        assertNotNull(slider, "the stack slider shows");
        // Starts from no stacking so the check below sees only the dialog's value.
        onFx(() -> { app.getOverlayLines().getOverlayCache().setAmount(0); return null; });
        // Fired with runLater rather than onFx, because the call does not return while its dialog
        // is open and the test still has to fill that dialog in.
        Platform.runLater(() -> slider.getContextMenu().getItems().get(0).fire()); // waits in the dialog
        // The dialog is the showing window whose scene's first .text-field is a NumberField.
        final Scene dialog = await(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot().lookup(".text-field") instanceof NumberField).map(Window::getScene).findFirst().orElse(null));
        assertNotNull(dialog, "the Stack Overlays dialog shows");
        onFx(() -> {
            ((NumberField) dialog.getRoot().lookup(".text-field")).setText("0.05");
            // Fires each button labelled OK.
            for (final Node n : dialog.getRoot().lookupAll(".button")) {
                if ("OK".equals(((Button) n).getText())) {
                    ((Button) n).fire();
                }
            }
            return null;
        });
        final SpectralAxis axis = onFx(() -> app.getOverlayLines().getSpectralAxis());
        assertNotNull(await(() -> app.getOverlayLines().getOverlayCache().getAmount() > 0 ? Boolean.TRUE : null), "the overlays are stacked");
        // The amount is kept in points; converting it from PTS to SI must give back the typed 0.05
        // within 1e-4.
        assertEquals(0.05, onFx(() -> axis.convertSizeUnit(YScale.PTS, YScale.SI, app.getOverlayLines().getOverlayCache().getAmount())), 1e-4);
    }

    @Test
    void theStackSliderMovesOnlyForTheMainButtonPressedOnIt() throws Exception {
        final StackSlider slider = slider();
        onFx(() -> { app.getOverlayLines().getOverlayCache().setAmount(0); return null; });
        onFx(() -> {
            // the menu's button, then a press on the plot handed on to the slider, as the scene does while it missed a release
            Event.fireEvent(slider, new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 20, 5, 20, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            // The primary-button press, drag and release carry a pick result naming the spectrum
            // view though they are fired at the slider; none of them may move it, so the amount
            // stays 0.
            for (final EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
                Event.fireEvent(slider, new MouseEvent(type, 5, 20, 5, 20, MouseButton.PRIMARY, 1, false, false, false, false,
                        true, false, false, false, false, false, new PickResult(app.getSpectrumView(), 5, 20)));
            }
            return null;
        });
        assertEquals(0.0, onFx(() -> app.getOverlayLines().getOverlayCache().getAmount()), "the slider stayed");
    }

    @Test
    void theMenusToggleGridlinesByMenuAndKeyAndCopyTheGraph() throws Exception {
        // The menu bar's top-level menus; menuItem then descends into them.
        final List<MenuItem> menus = onFx(() -> {
            final List<MenuItem> all = new java.util.ArrayList<>();
            ((MenuBar) app.getWindow().getScene().getRoot().lookup(".menu-bar")).getMenus().forEach(all::add);
            return all;
        });
        // Items are found by their message texts, the labels the menus show.
        final MenuItem gridlines = onFx(() -> menuItem(menus, CommonMessages.toggleGridlinesActionName$));
        assertNotNull(gridlines, "View > Zoom offers the gridlines");
        assertNotNull(onFx(gridlines::getAccelerator), "with its key");
        // The toggle must flip the current state, whatever it was.
        final boolean shown = onFx(() -> app.getGraphModelProvider().isShowGridlines());
        onFx(() -> { gridlines.fire(); return null; });
        assertNotNull(await(() -> app.getGraphModelProvider().isShowGridlines() != shown ? Boolean.TRUE : null), "the gridlines toggle");
        final MenuItem copy = onFx(() -> menuItem(menus, CommonMessages.copyGraphToClipboardActionName$));
        assertNotNull(copy, "Edit offers Copy Graph");
        // The clipboard is cleared first, so an image found afterwards comes from the copy.
        onFx(() -> { Clipboard.getSystemClipboard().clear(); copy.fire(); return null; });
        assertNotNull(await(() -> Clipboard.getSystemClipboard().getImage()), "the graph is on the clipboard");
    }

    @Test
    void theOverviewIsDrawnAgainWhenThePlotChangesNotAtIdle() throws Exception {
        overlay();
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(false); return null; });
        // Counts overview draws from here on; none may come during three idle seconds.
        final AtomicInteger drawn = ProfilerTestApp.overviewDraws(app.getGraphOverview());
        Thread.sleep(3000);
        assertEquals(0, drawn.get(), "drawn at idle");
        onFx(() -> { app.getOverlayLines().setStackSliderVisible(true); return null; }); // the plot narrower by the slider's bar
        assertNotNull(await(() -> drawn.get() > 0 ? Boolean.TRUE : null), "the overview follows the plot");
    }

    @Test
    void aMouseEnteringTheOverviewBeforeItsFirstPulseFailsNot() throws Exception {
        final GraphOverview overview = onFx(() -> { // as a Profiler window opening under the pointer makes it
            // A LineShape is made and used as a GraphOverview; the enter event reaches it in the
            // same FX task, before any pulse.
            final GraphOverview made = new LineShape(app);
            mouse(made, MouseEvent.MOUSE_ENTERED, 1, 1);
            return made;
        });
        // Widgets appearing later show that the deferred setup still ran after the early event.
        assertNotNull(await(() -> overview.getWidgets().isEmpty() ? null : Boolean.TRUE), "the overview is made after");
        // Disposed so it leaves nothing behind for the other tests.
        onFx(() -> { overview.dispose(); return null; });
    }

    @Test
    void anOverviewClosedBeforeItsFirstPulseIsReleased() throws Exception {
        final GraphOverview overview = onFx(() -> { // as a window closed in the turn it opened
            final GraphOverview made = new LineShape(app);
            // Disposed in the same FX task that made it, before any pulse.
            made.dispose();
            return made;
        });
        onFx(() -> null);
        onFx(() -> null); // the deferred init has had its turn
        // No widgets means the deferred setup saw the disposal and built nothing.
        assertTrue(onFx(() -> overview.getWidgets().isEmpty()), "no mirror is made for a closed overview");
    }

    @Test
    void aLineHiddenOnTheLegendLeavesThePlot() throws Exception {
        assertNotNull(await(() -> app.getSpectrumView().lookup("#spectrum-line")), "the spectrum line is drawn");
        // Unticks the spectrum line in the legend; finally ticks it again for the other tests.
        onFx(() -> { app.getOverlayLines().getLegendModel().setVisible(LineId.SPEC_LINE_ID, false); return null; });
        try {
            // No visible SpectrumPathRenderer may remain among the view's widgets.
            assertFalse(onFx(() -> app.getSpectrumView().getWidgets().stream()
                    .anyMatch(w -> w instanceof SpectrumPathRenderer && w.isVisible())), "no layer draws the unticked spectrum");
        } finally {
            onFx(() -> { app.getOverlayLines().getLegendModel().setVisible(LineId.SPEC_LINE_ID, true); return null; });
        }
    }

    @Test
    void zoomToAndExpandSelectedRegionShowTheRegionBesideTheStackSlider() throws Exception {
        assertNotNull(slider(), "the stack slider shows");
        // Ranges are written from the higher ppm to the lower; the second region lies inside the
        // first.
        zoomToRegion(8.0, 6.5, app.getZoomActions().autoZoomSelectedRegionAction);
        zoomToRegion(7.5, 7.0, app.getZoomActions().expandSelectedRegionAction);
        // Back to full zoom for the tests that follow.
        onFx(() -> { app.getSpectrumView().getZoomController().applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false); return null; });
    }

    /** Selects the region (ppm) and fires the action as the region's menu does; the view then shows the region. */
    private static void zoomToRegion(final double from, final double to, final MenuAction action) throws Exception {
        final SpectralAxis axis = onFx(() -> app.getOverlayLines().getSpectralAxis());
        // The region is set in ppm and the action fired in one FX task, so the action sees the
        // region.
        onFx(() -> { app.getOverlayLines().setRegionInUnits(new Range(from, to), Unit.PPM); action.fire(); return null; });
        // Waits until the zoom has stopped and the region is cleared, then reads the visible x
        // range converted to ppm.
        final Range shown = await(() -> !app.getSpectrumView().getZoomController().isAnimating() && app.getOverlayLines().getRegionInUnits(Unit.PTS) == null
                ? new Range(axis.ptsToPpm(app.getSpectrumView().getVisibleArea().getMinX()), axis.ptsToPpm(app.getSpectrumView().getVisibleArea().getMaxX())) : null);
        // from, the higher ppm, must match the shown range's max within 0.02 ppm, and to must
        // match its min.
        assertEquals(from, shown.getMax().doubleValue(), 0.02, "shown: " + shown);
        assertEquals(to, shown.getMin().doubleValue(), 0.02, "shown: " + shown);
    }

    @Test
    void theSelectRegionToggleStartsTheModeWhileARegionIsSelected() throws Exception {
        // A region is already selected when the toggle fires, and the mode must still start.
        onFx(() -> { app.getOverlayLines().setRegionInUnits(new Range(7.5, 7.0), Unit.PPM); app.getZoomActions().selectRegionAction.fire(); return null; });
        assertNotNull(await(() -> app.getOverlayLines().isSelectRegionMode() ? Boolean.TRUE : null), "select-region mode is on");
        onFx(() -> { app.getOverlayLines().setSelectRegionMode(false); return null; });
    }

    @Test
    void aPressInSelectRegionModeStartsARegionAtThePressPoint() throws Exception {
        // The crosshair is the first Rectangle inside the RegionSelectTool.
        final Node crosshair = onFx(() -> find(find(app.getSpectrumView(), RegionSelectTool.class), Rectangle.class));
        onFx(() -> { app.getOverlayLines().setRegionInUnits(null, null); app.getOverlayLines().setSelectRegionMode(true); return null; });
        // A move and then a press at (200, 100) on the crosshair.
        onFx(() -> { mouse(crosshair, MouseEvent.MOUSE_MOVED, 200, 100); mouse(crosshair, MouseEvent.MOUSE_PRESSED, 200, 100); return null; });
        // The press must end the mode and leave a region started at that point.
        assertNotNull(await(() -> app.getOverlayLines().isSelectRegionMode() ? null : Boolean.TRUE), "the press leaves select-region mode");
        final Range region = onFx(() -> app.getOverlayLines().getRegionInUnits(Unit.PTS));
        // Released and cleared so later tests find no region.
        onFx(() -> { mouse(crosshair, MouseEvent.MOUSE_RELEASED, 200, 100); app.getOverlayLines().setRegionInUnits(null, null); return null; });
        assertNotNull(region, "the press starts a region");
    }

    @Test
    void theSpectrumLineEndsAtTheIntensityAxisWhenZoomedIn() throws Exception {
        final SpectrumPlotCanvas view = app.getSpectrumView();
        final Node line = await(() -> view.lookup("#spectrum-line"));
        final Node yAxis = onFx(() -> view.getWidgets().stream().filter(YAxis.class::isInstance).findFirst().get());
        final Node xAxis = onFx(() -> view.getWidgets().stream().filter(AxisTicks.class::isInstance).findFirst().get());
        // A narrow zoom over x 0.49 to 0.51, so the line crosses the whole plot width.
        onFx(() -> { view.getZoomController().applyZoom(new ZoomRange(0.49, 0.51, 0, 1), ZoomController.ZoomMode.SINGLE, false); return null; });
        try {
            // The line runs on to the intensity axis, neither past it nor under its labels, and the
            // x-axis labels lie below the area the lines map into.
            assertNotNull(await(() -> Math.abs(line.getBoundsInParent().getMaxX() - yAxis.getBoundsInParent().getMinX()) <= 1.5
                    && line.getBoundsInParent().getMinX() >= view.getPlotArea().getMinX() - 0.5
                    && view.getPlotArea().getMaxY() <= xAxis.getBoundsInParent().getMinY() + 1 ? Boolean.TRUE : null),
                    "line " + onFx(line::getBoundsInParent) + ", plot " + onFx(view::getPlotArea) + ", y axis " + onFx(yAxis::getBoundsInParent)
                    + ", x axis " + onFx(xAxis::getBoundsInParent));
        } finally {
            // Back to full zoom even when the check fails.
            onFx(() -> { view.getZoomController().applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false); return null; });
        }
    }

    @Test
    void undoZoomStepsBackOneZoomBoxAtATime() throws Exception {
        final SpectrumPlotCanvas canvas = app.getSpectrumView();
        final ZoomController zoom = canvas.getZoomController();
        final List<ZoomRange> boxes = new java.util.ArrayList<>();
        // Two zoom boxes in turn, each over 30 to 70 percent of the plot's width and 20 to 80
        // percent of its height; the second zooms further into the first.
        for (int i = 0; i < 2; i++) {
            onFx(() -> {
                final javafx.geometry.Rectangle2D plot = canvas.getPlotArea(); // a box over its middle, in scene pixels
                // Converted with localToScene because mouse takes scene coordinates.
                final javafx.geometry.Point2D from = canvas.localToScene(plot.getMinX() + plot.getWidth() * 0.3, plot.getMinY() + plot.getHeight() * 0.2);
                final javafx.geometry.Point2D to = canvas.localToScene(plot.getMinX() + plot.getWidth() * 0.7, plot.getMinY() + plot.getHeight() * 0.8);
                mouse(canvas, MouseEvent.MOUSE_PRESSED, from.getX(), from.getY());
                mouse(canvas, MouseEvent.MOUSE_DRAGGED, to.getX(), to.getY());
                mouse(canvas, MouseEvent.MOUSE_RELEASED, to.getX(), to.getY());
                return null;
            });
            Thread.sleep(1500); // the zoom box animates, then the overview's box follows it
            // Recorded only once the zoom has stopped animating.
            boxes.add(await(() -> zoom.isAnimating() ? null : zoom.getZoom()));
        }
        // The first box must be zoomed and the second must differ from it.
        assertTrue(boxes.get(0).isZoomed() && !boxes.get(1).equals(boxes.get(0)), "zoomed twice: " + boxes);
        try {
            onFx(() -> { app.getZoomActions().undoZoomAction.fire(); return null; });
            Thread.sleep(1500);
            // One undo must return to the first box, and a second one to FULL.
            assertNear(boxes.get(0), await(() -> zoom.isAnimating() ? null : zoom.getZoom()));
            onFx(() -> { app.getZoomActions().undoZoomAction.fire(); return null; });
            Thread.sleep(1500);
            assertNear(ZoomRange.FULL, await(() -> zoom.isAnimating() ? null : zoom.getZoom()));
            // The overview's box (the second child of its zoom mover, over the drag area) follows the view out.
            final Node box = onFx(() -> ((Parent) app.getGraphOverview().lookup("#zoom-mover")).getChildrenUnmodifiable().get(1));
            assertNotNull(await(() -> box.isVisible() ? null : Boolean.TRUE), "the overview still shows a zoom box");
        } finally {
            // Full zoom again even when a check fails.
            onFx(() -> { zoom.applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false); return null; });
        }
    }

    /**
     * Sums the absolute differences of the four bounds; the sum must be 0 within 1e-6.
     */
    private static void assertNear(final ZoomRange expected, final ZoomRange actual) {
        assertEquals(0, Math.abs(expected.getX0() - actual.getX0()) + Math.abs(expected.getX1() - actual.getX1())
                + Math.abs(expected.getY0() - actual.getY0()) + Math.abs(expected.getY1() - actual.getY1()), 1e-6, "shown: " + actual);
    }

    @Test
    void anAxisLabelCutByThePlotsEdgeIsHiddenWhole() throws Exception {
        final SpectrumPlotCanvas view = app.getSpectrumView();
        final Parent ticks = onFx(() -> (Parent) view.getWidgets().stream().filter(AxisTicks.class::isInstance).findFirst().get());
        final List<String> cut = new CopyOnWriteArrayList<>();
        try {
            // Up to 40 steps of 0.0025, each view 0.1 wide, moving x0 from 0.3 to 0.3975; the loop
            // stops at the first label found cut.
            for (int step = 0; step < 40 && cut.isEmpty(); step++) { // panned in small steps, labels cross both edges
                final double x0 = 0.3 + step * 0.0025;
                onFx(() -> { view.getZoomController().applyZoom(new ZoomRange(x0, x0 + 0.1, 0, 1), ZoomController.ZoomMode.NONE, false); return null; });
                Thread.sleep(100);
                onFx(() -> {
                    for (final Node n : ticks.getChildrenUnmodifiable()) {
                        final Bounds b = n.getBoundsInParent();
                        // A Text of any opacity above 0 that touches or passes either plot edge
                        // counts as cut, so a label on an edge must be hidden whole.
                        if (n instanceof javafx.scene.text.Text && n.getOpacity() > 0
                                && (b.getMinX() <= view.getPlotArea().getMinX() || b.getMaxX() >= view.getPlotArea().getMaxX())) {
                            cut.add(((javafx.scene.text.Text) n).getText() + " " + b + " " + view.getPlotArea());
                        }
                    }
                    return null;
                });
            }
        } finally {
            onFx(() -> { view.getZoomController().applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false); return null; });
        }
        assertTrue(cut.isEmpty(), "labels drawn across the plot's edge: " + cut);
    }

    @Test
    void theCursorReadoutKeepsClearOfTheClusterNavigatorsName() throws Exception {
        final SpectrumPlotCanvas view = app.getSpectrumView();
        // A library compound named Navigated, given 1.0 in the profile and selected, so its name
        // label shows on the graph.
        final bratenia.ccma.app.data.compound.model.Compound c = ProfilerTestApp.libraryCompound("Navigated", -1L, Files.createTempDirectory("graph-readout"));
        final bratenia.ccma.core.model.fit.ChannelMap map = new bratenia.ccma.core.model.fit.ChannelMap();
        map.setConcentration(c, bratenia.ccma.core.units.Concentration.of(1.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); app.getOverlayLines().setSelectedCompounds(java.util.Set.of(c)); return null; });
        final Node name = await(() -> view.lookupAll(".label").stream()
                .filter(n -> "Navigated".equals(((javafx.scene.control.Label) n).getText()) && n.isVisible()).findFirst().orElse(null));
        // The first GraphInfoBase among the view's widgets, which holds the cursor readout's
        // texts.
        final Parent info = onFx(() -> (Parent) view.getWidgets().stream().filter(bratenia.ccma.overlay.GraphInfoBase.class::isInstance).findFirst().get());
        onFx(() -> {
            final javafx.geometry.Rectangle2D plot = view.getPlotArea(); // the mouse near the plot's top left
            // A mouse move 40 pixels into the plot from its top left makes the readout appear.
            final javafx.geometry.Point2D at = view.localToScene(plot.getMinX() + 40, plot.getMinY() + 40);
            mouse(view, MouseEvent.MOUSE_MOVED, at.getX(), at.getY());
            return null;
        });
        // The readout is the first Text in the info widget whose text contains ppm.
        final Node readout = await(() -> info.lookupAll("Text").stream()
                .filter(n -> ((javafx.scene.text.Text) n).getText().contains("ppm")).findFirst().orElse(null));
        final Bounds nameBounds = onFx(() -> name.localToScene(name.getBoundsInLocal()));
        final Bounds readoutBounds = onFx(() -> readout.localToScene(readout.getBoundsInLocal()));
        // Both bounds are in scene coordinates; they must not overlap.
        assertFalse(nameBounds.intersects(readoutBounds), "readout " + readoutBounds + " over the name " + nameBounds);
        final double plotRight = onFx(() -> view.localToScene(view.getPlotArea().getMaxX(), 0).getX());
        // The readout's right edge must stay inside the plot, within half a pixel.
        assertTrue(readoutBounds.getMaxX() <= plotRight + 0.5, "readout " + readoutBounds + " past the plot, under the intensity axis at " + plotRight);
    }
}
