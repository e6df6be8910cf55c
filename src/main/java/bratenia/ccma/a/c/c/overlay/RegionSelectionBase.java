package bratenia.ccma.a.c.c.overlay;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Region boxes the user edits with the mouse: a press on a box edge drags that edge, a press
 * inside a box moves it, a press elsewhere starts a new region. Every step is reported through
 * {@link #regionsSelected}, which by default hands the regions to {@link #onChange}; the first
 * step of an edit starts a new undo step, the later ones continue it.
 */
public abstract class RegionSelectionBase extends SpectrumRegionRects {

    /** Which step of a mouse edit a report belongs to. */
    public enum SelectionEvent { PRESSED, DRAGGED, RELEASED }

    /** How the regions changed. */
    public enum ChangeType { CREATED, MOVED, RESIZED }

    private final EventHandler<MouseEvent> mouseHandler = this::onMouse;
    private boolean editing;
    private int editIndex = -1;
    private HitArea editArea = HitArea.OUTSIDE;
    private double anchorX;
    private Range startRegion;
    private boolean firstStep;
    private boolean pushStep = true;

    protected RegionSelectionBase(GraphView graph) {
        super(graph, true);
        addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
    }

    @Override
    public void dispose() {
        removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        super.dispose();
    }

    public final GraphView getGraphView() {
        return getHost();
    }

    public final GraphState getGraphState() {
        return getChartEvents();
    }

    /** @return the regions, as ranges in points */
    public final javafx.collections.ObservableList getRegions() {
        return getRegionPoints();
    }

    private double toPoints(double pixelX) {
        return getChartData().toDataPoint(new Point2D(pixelX, 0)).getX();
    }

    private void onMouse(MouseEvent event) {
        if (isDisabled() || event.getButton() != MouseButton.PRIMARY && event.getEventType() != MouseEvent.MOUSE_DRAGGED) {
            return;
        }
        final Point2D point = new Point2D(event.getX(), event.getY());
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            editing = true;
            firstStep = true;
            editIndex = regionIndexAt(point);
            editArea = editIndex < 0 ? HitArea.OUTSIDE : hitAreaAt(point, editIndex);
            anchorX = toPoints(event.getX());
            startRegion = editIndex < 0 ? new Range(anchorX, anchorX) : (Range) getRegionPoints().get(editIndex);
            if (editIndex < 0) {
                editIndex = getRegionPoints().size();
            }
        } else if (editing && event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            report(edited(toPoints(event.getX())), SelectionEvent.DRAGGED);
        } else if (editing && event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            editing = false;
            // a click without a drag leaves the regions as they are
            if (!firstStep) {
                report(edited(toPoints(event.getX())), SelectionEvent.RELEASED);
            }
            editIndex = -1;
        }
        event.consume();
    }

    /** @return the regions with the one being edited changed for the mouse at x (points) */
    private List edited(double x) {
        final double lo = startRegion.getMin().doubleValue();
        final double hi = startRegion.getMax().doubleValue();
        final Range changed;
        switch (editArea) {
            case LEFT_BOUND:
                changed = new Range(Math.min(x, hi), Math.max(x, hi));
                break;
            case RIGHT_BOUND:
                changed = new Range(Math.min(lo, x), Math.max(lo, x));
                break;
            case INSIDE:
                changed = new Range(lo + x - anchorX, hi + x - anchorX);
                break;
            default:
                changed = new Range(Math.min(anchorX, x), Math.max(anchorX, x));
        }
        final List regions = new ArrayList(getRegionPoints());
        if (editIndex < regions.size()) {
            regions.set(editIndex, changed);
        } else {
            regions.add(changed);
        }
        return regions;
    }

    private void report(List regions, SelectionEvent event) {
        final boolean first = firstStep;
        firstStep = false;
        pushStep = first;
        regionsSelected(regions, editArea != HitArea.LEFT_BOUND, event);
    }

    /**
     * A step of a mouse edit of the regions.
     *
     * @param regionPoints the regions as they are after the step
     * @param rightmost whether the right end of the edited region follows the mouse
     * @param selectionEvent the step of the edit
     */
    protected void regionsSelected(List regionPoints, boolean rightmost, SelectionEvent selectionEvent) {
        final ChangeType type = editArea == HitArea.OUTSIDE ? ChangeType.CREATED
            : editArea == HitArea.INSIDE ? ChangeType.MOVED : ChangeType.RESIZED;
        onChange(regionPoints, pushStep, type);
    }

    /**
     * The regions changed by the user.
     *
     * @param regions the regions after the change
     * @param push whether the change starts a new undo step rather than continuing the last one
     * @param changeType how the regions changed
     */
    protected void onChange(List regions, boolean push, ChangeType changeType) {
        getRegionPoints().setAll(regions);
    }
}
