/*
 * Keeps one draggable handle per breakpoint of the tool's baseline correction on the spectrum
 * plot. Each refresh, triggered by screen, spectrum or zoom changes, reads the correction's points
 * into positions and adds or drops handles to match; each handle finds its breakpoint by index.
 * Drags move a breakpoint through replacePoint, and shift-clicks remove one through removePoint;
 * each pushes the resulting edit to the owner's undo.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.widget.WidgetPane;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * The handles of the breakpoints of the baseline correction being edited: dragging a handle
 * moves its breakpoint, a shift-click on it removes the breakpoint. Each change is pushed as an
 * undo step of the tool; a drag is one step.
 */
final class BreakpointMarkers extends LayoutRefreshingNode {

    private final BaselineTool owner;
    private final ObservableList<Point2D> positions = FXCollections.observableArrayList();
    private final EventHandler<MouseEvent> clickHandler = this::onClicked;

    BreakpointMarkers(BaselineTool owner) {
        super(owner.getHost(), true);
        this.owner = owner;
        setLineId(OverlayLinesProcessor.PROC_TOOL_LINE_ID);
        WidgetPane.setWidgetIndex(this, 60);
        setRefreshTriggers(RefreshTrigger.SCREEN_SPACE, RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM);
        addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        // Builds the handles at once instead of waiting for the first trigger.
        requestRefresh();
    }

    @Override
    public void dispose() {
        removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        // An empty trigger list stops further refreshes once the node is disposed.
        setRefreshTriggers(new RefreshTrigger[0]);
        super.dispose();
    }

    /** @return the breakpoints of the correction, in data coordinates, one per handle */
    ObservableList<Point2D> getBreakpointPositions() {
        return positions;
    }

    SpectrumPlotCanvas getCanvas() {
        return owner.getHost().getProcessingPanel();
    }

    void refresh() {
        requestRefresh();
    }

    private BaselineCorrection getCorrection() {
        return (BaselineCorrection) owner.getTarget();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        final List<Point2D> points = new ArrayList<>();
        for (Point2D p : getCorrection()) {
            points.add(p);
        }
        positions.setAll(points);
        final List<Node> handles = getChildren();
        // Surplus handles are removed from the end, and each new one takes the next index, so
        // handle i stands for breakpoint i. With 5 handles and 3 points, the last two are removed;
        // with 3 handles and 5 points, handles 3 and 4 are added.
        while (handles.size() > points.size()) {
            handles.remove(handles.size() - 1);
        }
        while (handles.size() < points.size()) {
            handles.add(new BreakpointHandle(handles.size(), this));
        }
    }

    @Override
    public Object dragged(Node target, Point2D last, Point2D current, Object state) {
        if (!(target.getUserData() instanceof BreakpointHandle) || last.equals(current)) {
            // a press on a handle claims the drag (FALSE); its first move opens the undo entry
            return target.getUserData() instanceof BreakpointHandle && state == null ? Boolean.FALSE : state;
        }
        final int index = ((BreakpointHandle) target.getUserData()).getIndex();
        // The pointer position is converted from screen to data coordinates before it replaces the
        // breakpoint.
        final Point2D moved = getCanvas().toGraph(current);
        // The state is FALSE on the first move of a drag and TRUE after it. So only the first move
        // passes true, and the rest of the drag joins that one undo step.
        owner.pushUndo(getCorrection().replacePoint(index, moved), state != Boolean.TRUE);
        return Boolean.TRUE;
    }

    private void onClicked(MouseEvent event) {
        final Object picked = event.getPickResult().getIntersectedNode() == null ? null
            : event.getPickResult().getIntersectedNode().getUserData();
        final BaselineCorrection correction = getCorrection();
        // Removal needs more than two breakpoints, so the correction is never cut below two.
        if (event.isShiftDown() && picked instanceof BreakpointHandle && correction.breakpointCount() > 2) {
            owner.pushUndo(correction.removePoint(((BreakpointHandle) picked).getIndex()), true);
            // Consumed so that the shift-click is not handled further.
            event.consume();
        }
    }
}
