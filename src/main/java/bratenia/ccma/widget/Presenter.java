package bratenia.ccma.widget;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Shape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

/**
 * A layer of a graph: a {@link Widget} that knows the pane it is placed on, can toggle style
 * classes, and, with state tracking on, turns a mouse press and drag on it into a chain of states
 * through {@link #computeState}.
 */
public abstract class Presenter extends Widget {
    /** Whether drags on this layer are tracked from the start (see {@link #setStateTracking}). */
    private final boolean batched;
    private final ObjectBinding<Bounds> bounds;
    private EventHandler<MouseEvent> tracker;
    private final Set<String> disableReasons = new HashSet<>();
    private final Set<String> hideReasons = new HashSet<>();
    private Node dragTarget;
    private Point2D dragStart;
    private Object dragState;
    /** The pane whose mouse events go to this layer while a drag it claimed is under way, or null. */
    private WidgetPane claimedPane;
    private EventHandler<MouseEvent> gestureRouter;

    protected Presenter(final boolean batched) {
        this.batched = batched;
        this.bounds = Bindings.select(parentPaneProperty(), "bounds");
        setStateTracking(batched);
        // An interactive layer takes the mouse on its shapes; the others stay mouse-transparent,
        // as every widget starts.
        setMouseTransparent(!batched);
    }

    public final boolean isBatched() {
        return batched;
    }

    /** The names the layers use for {@link #getParentPane()}. */
    public final WidgetPane getWidgetPane() {
        return getParentPane();
    }

    public final WidgetPane getOwnerPane() {
        return getParentPane();
    }

    /** The bounds of the pane this layer is placed on, null while on no pane. */
    public final ObservableValue<Bounds> boundsProperty() {
        return bounds;
    }

    protected final Rectangle2D toRectangle(final ObservableValue<?> value) {
        final Object b = value == null ? null : value.getValue();
        if (!(b instanceof Bounds)) {
            return null;
        }
        final Bounds r = (Bounds) b;
        return new Rectangle2D(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
    }

    /** The region of the given pane, in its coordinates, that this layer works within: all of it. */
    protected Rectangle2D getRegion(final WidgetPane pane) {
        return toRectangle(pane.boundsProperty());
    }

    /** The shapes this layer draws. */
    public List getShapes() {
        final List<Shape> shapes = new ArrayList<>();
        for (Node n : getChildren()) {
            if (n instanceof Shape) {
                shapes.add((Shape) n);
            }
        }
        return shapes;
    }

    /**
     * Switches this layer off while the condition holds, for the given reason among others: it is
     * disabled and not shown (as the gridlines while they are turned off).
     */
    public final void disableWhen(final boolean condition, final String reason) {
        disableFor(condition, reason);
        setFilter(condition, reason);
    }

    public final void disableFor(final boolean condition, final String reason) {
        if (condition) disableReasons.add(reason); else disableReasons.remove(reason);
        setDisable(!disableReasons.isEmpty());
    }

    /** Hides this layer while the condition holds, for the given reason among others. */
    public final void hideWhen(final boolean condition, final String reason) {
        if (condition) hideReasons.add(reason); else hideReasons.remove(reason);
        setFilter(condition, reason);
    }

    /** The names the layers use for disabling: disabled (still shown) while the condition holds. */
    public final void check(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void require(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void checkCondition(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void setUnavailable(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void setDisabledIf(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void setAxisDisabled(final boolean condition, final String reason) { disableFor(condition, reason); }
    public final void setStateFlag(final boolean condition, final String reason) { disableFor(condition, reason); }

    /** Same as {@link #hideWhen}. */
    public final void setHidden(final boolean condition, final String reason) { hideWhen(condition, reason); }

    /** Same as {@link #toggleStyleClass}. */
    public final void setStyleClass(final boolean flag, final String styleClass) { toggleStyleClass(flag, styleClass); }

    /** Adds the style class when the flag is set and removes it otherwise. */
    public final void toggleStyleClass(final boolean flag, final String styleClass) {
        if (flag) {
            if (!getStyleClass().contains(styleClass)) {
                getStyleClass().add(styleClass);
            }
        } else {
            getStyleClass().removeAll(styleClass);
        }
    }

    public final void setStyleClassState(final boolean flag, final String styleClass) {
        toggleStyleClass(flag, styleClass);
    }

    /**
     * Turns the tracking of mouse drags on this layer on or off. While on, a press starts a drag on
     * the node under the mouse (this layer itself when the press was handed on from another
     * layer), and each drag step hands {@link #dragged} the previous and the current mouse point
     * (local coordinates) and the state returned by the step before (null on the first); a release
     * ends the drag, after a last step when it comes where no drag step was.
     * <p>
     * A press whose first step returns a state that {@link #claims} accepts belongs to this layer:
     * the press, the drag's steps and the release stop here (the plot's ZoomBox and the layers
     * below never see them), and steps that reach the pane elsewhere, as after a press handed on
     * from another layer, are brought to this layer.
     */
    public final void setStateTracking(final boolean on) {
        if (on == (tracker != null)) {
            return;
        }
        if (on) {
            tracker = e -> {
                final Point2D p = new Point2D(e.getX(), e.getY());
                if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    release();
                    dragTarget = pickedIn(e.getPickResult().getIntersectedNode());
                    dragStart = p;
                    dragState = dragged(dragTarget, p, p, null);
                    if (claims(dragState)) {
                        claim();
                    }
                } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED && dragStart != null) {
                    dragState = dragged(dragTarget, dragStart, p, dragState);
                    dragStart = p;
                } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    if (claimedPane != null && dragStart != null && !dragStart.equals(p)) { // a quick release comes before a drag event there
                        dragged(dragTarget, dragStart, p, dragState);
                    }
                    dragTarget = null;
                    dragStart = null;
                    dragState = null;
                    if (claimedPane != null) {
                        e.consume();
                    }
                    release();
                }
                if (claimedPane != null) {
                    e.consume();
                }
            };
            addEventHandler(MouseEvent.ANY, tracker);
        } else {
            removeEventHandler(MouseEvent.ANY, tracker);
            release();
            tracker = null;
            dragTarget = null;
            dragStart = null;
            dragState = null;
        }
    }

    /**
     * Whether a press whose first drag step returned the state belongs to this layer (see
     * {@link #setStateTracking}): by default any state but null.
     */
    protected boolean claims(final Object firstState) {
        return firstState != null;
    }

    private void claim() {
        claimedPane = getParentPane();
        if (claimedPane == null) {
            return;
        }
        gestureRouter = e -> {
            if (e.getEventType() == MouseEvent.MOUSE_PRESSED && !(e.getTarget() instanceof Node && isInside((Node) e.getTarget()))) {
                release(); // a press elsewhere: the drag's release went to another window (as to a context menu)
            }
            if ((e.getEventType() == MouseEvent.MOUSE_DRAGGED || e.getEventType() == MouseEvent.MOUSE_RELEASED)
                    && !(e.getTarget() instanceof Node && isInside((Node) e.getTarget()))) {
                e.consume();
                fireEvent(e.copyFor(this, this));
            }
        };
        claimedPane.addEventFilter(MouseEvent.ANY, gestureRouter);
    }

    private void release() {
        if (claimedPane != null) {
            claimedPane.removeEventFilter(MouseEvent.ANY, gestureRouter);
        }
        claimedPane = null;
        gestureRouter = null;
    }

    private boolean isInside(final Node node) {
        Node n = node;
        while (n != null && n != this) {
            n = n.getParent();
        }
        return n == this;
    }

    /** One step of a drag on the given node of this layer; returns the state for the next step. */
    public Object dragged(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return computeState(target, last, current, lastState);
    }

    /** As {@link #dragged}, for layers that compute a state from each drag step. */
    public Object computeState(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return handleDrag(target, last, current, lastState);
    }

    /** As {@link #computeState}, for layers that name it so. */
    public Object handleDrag(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return drag(target, last, current, lastState);
    }

    /** As {@link #handleDrag}, for layers that name it so. */
    public Object drag(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return applyDrag(target, last, current, lastState);
    }

    /** As {@link #drag}, for layers that name it so. */
    public Object applyDrag(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return onDrag(target, last, current, lastState);
    }

    /** As {@link #applyDrag}; by default the drag changes nothing and keeps its state. */
    public Object onDrag(final Node target, final Point2D last, final Point2D current, final Object lastState) {
        return lastState;
    }

    /** The state of the drag under way, or null. */
    public final Object getDragState() {
        return dragState;
    }

    private Node pickedIn(final Node picked) {
        return picked != null && isInside(picked) ? picked : this;
    }

    /** Releases this layer: stops tracking and resets it. */
    public void dispose() {
        setStateTracking(false);
        reset();
    }
}
