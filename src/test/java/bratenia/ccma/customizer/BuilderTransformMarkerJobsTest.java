/*
 * Drives the Builder's two transform-window triangles with synthetic mouse events and checks the
 * bound that each one moves. The window and the three-peak compound come from
 * CompoundBuilderJobsTest's static helpers. ppm turns a scene point into ppm the way the plot
 * reads it. mouse fires one event, then waits for queued tasks and a layout pass, so each step
 * sees what the last one left. Each triangle in turn is pressed, dragged twice and released. The
 * result is compared with the ppm under the mouse and then undone, so the next triangle starts
 * from the same window.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.a.c.c.chart.RangeMarker;
import bratenia.ccma.clusterview.CompoundLineRoot;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.collect.ImmutableSortedSet;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.shape.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static bratenia.ccma.customizer.CompoundBuilderJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Compound Builder's transform-window triangles, dragged with the mouse. */
class BuilderTransformMarkerJobsTest {
    /**
     * Runs once for the class, so every test here shares the window. The other class's per-test
     * setup is not inherited here, so it is called directly on a fresh instance to build the three
     * peaks.
     */
    @BeforeAll
    static void open() throws Exception {
        openInEvaluationMode(); // and the Builder's window it opens, builder
        new CompoundBuilderJobsTest().newCompoundWithThreePeaks();
    }

    /** The ppm under a point of the scene, as the Builder's plot reads it. */
    private static double ppm(final Point2D scene) {
        final CompoundLineRoot graph = builder.getCompoundLineRoot();
        // The scene point is taken into the plot's local space and its x becomes a data coordinate
        // in points. The spectral axis then converts that to ppm. The point's y plays no part.
        return builder.getCustomizer().getSpectralAxis().convertAxisUnit(Unit.PTS, Unit.PPM, graph.toDataCoordinate(graph.sceneToLocal(scene).getX(), true));
    }

    /** A mouse event on the node at a point of the scene, what it set off, and the layout pass of a pulse, as between a user's events. */
    private static void mouse(final Node on, final EventType<MouseEvent> type, final Point2D scene) throws Exception {
        // The scene point doubles as the screen point. The primary-button flag is set for every
        // type except the release, so presses and drags read as a held button. The PickResult
        // names the node itself as the target.
        FxThreads.runAndWait(() -> on.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
            false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, new PickResult(on, scene.getX(), scene.getY()))));
        // settle lets the edit the event queued run and its FX follow-ups land. The layout pass
        // then places the markers at the new bound before the next event reads their positions.
        settle();
        FxThreads.runAndWait(() -> on.getScene().getRoot().layout());
    }

    @Test
    void aDraggedTriangleSetsTheWindowsBoundOnItsSideAtTheMouseAndOneUndoTakesItBack() throws Exception {
        // Cluster 1 with its only peak, the one added at 2.5 ppm.
        select(ImmutableSortedSet.of(1), ImmutableSortedSet.of(new ClusterIndex(1, 0)));
        FxThreads.runAndWait(() -> builder.getActions().defaultTransformWindowsSelectedAction.fire()); // 2.4–2.6 around the peak at 2.5
        // The default window is applied through a queued task. An upper bound under 3 ppm shows it
        // has taken effect.
        await(() -> compound().getTransformRange(1).getMax() < 3);
        // Zooms in x to 2.2–2.8 ppm, around the 2.4–2.6 window, so both triangles lie well inside
        // the plot. The y range of ±1e9 keeps any height in view.
        FxThreads.runAndWait(() -> builder.getCompoundLineRoot().getZoomModel().zoomToCoordinates(new Double[] {2.2, 2.8, -1e9, 1e9}, ZoomMode.SINGLE, false));
        settle();
        FxThreads.runAndWait(() -> builder.getCompoundLineRoot().getScene().getRoot().layout()); // a pulse's layout pass
        // Hit areas carry their RangeMarker node as user data. Only those whose hit area and
        // marker are both visible count, and there must be exactly two, one per bound.
        final List<Node> triangles = onFx(() -> builder.getCompoundLineRoot().lookupAll("*").stream() // the hit areas of the two triangles
            .filter(n -> n.getUserData() instanceof RangeMarker && n.isVisible() && ((Node) n.getUserData()).isVisible()).collect(Collectors.toList()));
        assertEquals(2, triangles.size());
        for (Node triangle : triangles) {
            // With two triangles, 1 minus the index picks the other one.
            final Node other = triangles.get(1 - triangles.indexOf(triangle));
            final Range before = onFx(() -> compound().getTransformRange(1));
            // The drawn triangle is the Path in the same group whose centre x lies within half a
            // pixel of the hit area's. Its tip is taken on the edge that faces the other triangle,
            // at the Path's vertical centre.
            final Point2D tip = onFx(() -> { // the tip of the triangle the hit area covers: on the bound, at the axis
                final Bounds hit = triangle.getBoundsInParent(), drawn = ((Group) triangle.getParent()).getChildren().stream()
                    .filter(n -> n instanceof Path && Math.abs(n.getBoundsInParent().getCenterX() - hit.getCenterX()) < 0.5).findFirst().get().getBoundsInParent();
                return triangle.getParent().localToScene(other.getBoundsInParent().getCenterX() > hit.getCenterX() ? drawn.getMaxX() : drawn.getMinX(), drawn.getCenterY());
            });
            // Only this point's x matters: it tells which side of the tip the other triangle lies
            // on.
            final Point2D across = onFx(() -> other.localToScene(other.getBoundsInLocal().getCenterX(), 0));
            // high is true for the triangle at the window's higher-ppm bound.
            final boolean high = onFx(() -> ppm(tip) > ppm(across));
            // signum(tip.x − across.x) points away from the other triangle. Suppose ppm falls to
            // the right. The high triangle is on the left, so the signum is −1 and the target is
            // 15 px further left, which widens the window. The low triangle gets +1 × −15, also 15
            // px left, which narrows the window. Both bounds move toward higher ppm.
            final Point2D to = tip.add((high ? 15 : -15) * Math.signum(tip.getX() - across.getX()), 0); // the high-ppm triangle outward, the low-ppm one inward
            mouse(triangle, MouseEvent.MOUSE_PRESSED, tip);
            // A stop a third of the way there, so the drag passes through an intermediate point
            // before its end.
            mouse(triangle, MouseEvent.MOUSE_DRAGGED, tip.add((to.getX() - tip.getX()) / 3, 0));
            mouse(triangle, MouseEvent.MOUSE_DRAGGED, to);
            mouse(triangle, MouseEvent.MOUSE_RELEASED, to);
            final Range after = onFx(() -> compound().getTransformRange(1));
            // One pixel's width in ppm at the target. The bound may land within two pixels of the
            // mouse.
            final double pixel = onFx(() -> Math.abs(ppm(to) - ppm(to.add(1, 0))));
            assertEquals(onFx(() -> ppm(to)), high ? after.getMax() : after.getMin(), 2 * pixel, "the bound at the mouse: " + before + " -> " + after);
            // The high triangle may only change the maximum, the low one only the minimum.
            assertEquals(high ? before.getMin() : before.getMax(), high ? after.getMin() : after.getMax(), 1e-9, "the other bound stays");
            // A single Undo must restore the whole range exactly, which also resets the window for
            // the next triangle.
            FxThreads.runAndWait(() -> builder.getActions().undoAction.fire());
            settle();
            assertEquals(before, onFx(() -> compound().getTransformRange(1)));
        }
    }
}
