/*
 * Overlays a graph with a rectangle that shows the zoom controller's zoom state and lets the user
 * drag, move and resize it. The rectangle lives in zoomBounds in plot pixels, and listeners keep
 * it and the zoom state in step both ways. Zoom-state, animation and plot-size changes rewrite the
 * box through toBounds, and box changes become a zoom state through toZoomState once the plot is
 * not pressed. Mouse drags reach dragged, which stamps lastDragTime and runs the DragHandler kept
 * as user data on the hit node: the transparent full-plot area draws a new box, the rectangle
 * shifts it, and corner and edge handles resize it. A still primary click that is a double-click
 * or lands outside the box resets the zoom to full range, and dispose detaches every listener the
 * constructor added.
 */
package bratenia.ccma.graph.overview;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.legend.SelectionHighlighter;
import bratenia.utils.ColorUtil;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.Sleeper;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/**
 * Widget to display and drag the zoom box across the plot.
 */
public class ZoomMover extends SelectionHighlighter
{
    /**
     * Outline width of the selection rectangle, passed through UiScale.scale like the other sizes
     * in this class.
     */
    private static final double STROKE_WIDTH = UiScale.scale (1.0 / 24);
    /** Identifies a drag handler (see {@link ZoomMover#dragged(Node, Point2D, Point2D, Object)}). */
    interface DragHandler { Object dragged (Point2D pick, Point2D curr, Object anchor); }
    /** Half the thickness of the drag handles. */
    static final double HANDLE_SIZE = UiScale.scale (5.0 / 12);
    /**
     * Lower bound on the drawn width and height of the selection rectangle, so a box of zero width
     * or height still shows; only the drawing is enlarged, the box stored in zoomBounds keeps its
     * size.
     */
    private static final double MIN_SIZE = UiScale.scale (8.0 / 24);
    private final GraphView chart;
    /**
     * Graph model of the chart; every box/zoom conversion reads its plot bounds, and its pressed
     * state holds back zoom updates until the mouse is released.
     */
    private final GraphOverview plotArea;
    /**
     * Set true when a zoom change can be undone or redone, and cleared by a background task about
     * 500 ms later; while true the rectangle stays visible even at full range.
     */
    private BooleanProperty flashing = new SimpleBooleanProperty (false);
    /*package*/ ObjectProperty zoomBounds;
    /**
     * Wall-clock milliseconds of the last drag handled by dragged; 0 lets the next zoom-state
     * change move the box at once instead of waiting 1500 ms.
     */
    private long lastDragTime = 0;
    /**
     * The listener objects are kept in fields so removeListeners can detach the very instances
     * that addListeners registered.
     */
    private PreferenceListener colorListener = null;
    private DialogEventFilter clickHandler = null;
    private InvalidationListener stateListener = null;
    private InvalidationListener boundsListener = null;

    /**
     * Initializes a newly created {@code ZoomMover} object.
     *
     * @param spectrumView graph view that this widget overlays
     */
    public ZoomMover (GraphView spectrumView)
    {
        super (spectrumView, true);
        setId ("zoom-mover");
        chart = spectrumView;
        plotArea = chart.getGraphModel();
        assert (plotArea != null);
        // The initial box comes from the controller's current zoom, so plotArea has to be assigned
        // before this line because toBounds reads its plot bounds.
        zoomBounds = new ValidatedObjectProperty (toBounds (chart.getSpectrumView().getZoomController().getZoom()))
        {
            // Flips negative widths/heights before storing the box
            public void setNormalized (Bounds value)
            {
                // A negative size is turned into a positive one by moving the origin: (10, 10, -4,
                // 5) becomes (6, 10, 4, 5).
                if ((value.getWidth() < 0) || (value.getHeight() < 0))
                {
                    double x = value.getMinX(), y = value.getMinY();
                    double w = value.getWidth(), h = value.getHeight();
                    if (value.getWidth() < 0)
                    {
                        x += value.getWidth();
                        w *= -1;
                    }
                    if (value.getHeight() < 0)
                    {
                        y += value.getHeight();
                        h *= -1;
                    }
                    value = new BoundingBox (x, y, w, h);
                }
                super.set (value);
            }
            // Every write, from drags, the state listener or a binding, goes through the
            // normalization; a value that is not a Bounds fails the cast, and null fails on
            // getWidth.
            @Override public void set (Object value)
            {
                setNormalized ((Bounds) value);
            }
        };
        populate();
        addListeners();
    }

    /** {@inheritDoc} */
    @Override public void dispose()
    {
        // Detaches the preference, click, zoom-state and box listeners so the controller,
        // preferences and graph model stop calling back into a disposed widget.
        removeListeners();
        super.dispose();
    }

    /**
     * Configures listeners.
     */
    private void addListeners()
    {
        final ZoomController controller = chart.getSpectrumView().getZoomController();
        // Set selection color
        colorListener = (String key) ->
        {
            if ("platform.graphs.color.zoombox".equals (key))
                setColor (Preferences.getColor ("platform.graphs.color.zoombox"));
        };
        // Calling the listener once by hand applies the stored color now, rather than only after
        // the preference next changes.
        colorListener.preferenceChanged ("platform.graphs.color.zoombox");
        Preferences.addListener (colorListener, "platform.graphs.color.zoombox");
        // Reset zoom on double-click
        clickHandler = (final Event input) ->
        {
            MouseEvent evt = (MouseEvent) input;
            // isStillSincePress keeps the release at the end of a drag from counting as a click;
            // then either a double-click anywhere or a single click outside the box resets.
            if ((evt.getButton() == MouseButton.PRIMARY) && evt.isStillSincePress())
            if ((evt.getClickCount() >= 2) || !((Bounds) zoomBounds.get()).contains (evt.getX(), evt.getY()))
            {
                lastDragTime = 0; // so that the box will move on the next zoom-reset
                // Resetting to ZoomRange.FULL fires the state listener, which, with lastDragTime
                // cleared, moves the box to the full-range position.
                controller.applyZoom (ZoomRange.FULL, ZoomController.ZoomMode.SINGLE, false);
            }
        };
        chart.getGraphModel().addEventHandler (MouseEvent.MOUSE_CLICKED, clickHandler);
        // Adjust zoom box to reflect zoom state
        stateListener = (final Observable observable) ->
        {
            ZoomRange zoomState = controller.getZoom();
            // For 1500 ms after a drag, and while the model reports zooming, zoom-state changes
            // leave the box alone, so the box just set by the user is not replaced by the state
            // computed back from it.
            if ((System.currentTimeMillis() - lastDragTime) > 1500)
            if (!chart.getGraphModel().isZooming())
            {
                zoomBounds.set (toBounds (zoomState));
            }
            // The flash runs when a zoomed state can be undone or any state can be redone; a
            // change at full range with nothing to redo does not flash.
            boolean shouldFlash = (zoomState.isZoomed() && controller.canUndo())
                        || controller.canRedo();
            if (shouldFlash)
            {
                flashing.set (true);
                // The wait runs off the UI thread and done clears the flag; each change starts its
                // own task, so an earlier task can clear flashing before a later one's 500 ms are
                // up.
                new BackgroundTask2()
                {
                    @Override public Object doInBackground()
                    {
                        Sleeper.sleep (500);
                        return null;
                    }

                    @Override public void done (Object result)
                    {
                        flashing.set (false);
                    }
                }.start();
            }
        };
        controller.zoomStateProperty().addListener (stateListener);
        // The end of a zoom animation runs it again, as the steps it skipped leave the box behind.
        controller.animatingProperty().addListener (stateListener);
        // A change in plot size runs the listener as well, rescaling the box to the new pixel size
        // when the drag timeout and zooming checks allow it.
        plotArea.plotBoundsProperty().addListener (stateListener);
        // Adjust zoom state to move zoom box
        boundsListener = (Observable observable) ->
        {
            Bounds dataBounds = (Bounds) zoomBounds.get(); // the current zoombox coords
            // An empty or null box is not applied; while the plot is pressed, box changes only
            // redraw, and the release fires this listener through pressedProperty so the final box
            // is applied once.
            if ((dataBounds != null) && !dataBounds.isEmpty())
            if (!plotArea.isPressed())
            {
                // Box changes made by the state listener also come back through here, turning the
                // new box into a zoom state again.
                controller.applyZoom (toZoomState (dataBounds),
                        ZoomController.ZoomMode.SINGLE, true);
            }
        };
        zoomBounds.addListener (boundsListener);
        plotArea.pressedProperty().addListener (boundsListener);
    }

    /**
     * Removes listeners.
     */
    private void removeListeners()
    {
        Preferences.removeListener (colorListener);
        chart.getGraphModel().removeEventHandler (MouseEvent.MOUSE_CLICKED, clickHandler);
        chart.getSpectrumView().getZoomController().zoomStateProperty().removeListener (stateListener);
        chart.getSpectrumView().getZoomController().animatingProperty().removeListener (stateListener);
        plotArea.plotBoundsProperty().removeListener (stateListener);
        // The boundsListener is removed from both pressedProperty and zoomBounds.
        plotArea.pressedProperty().removeListener (boundsListener);
        zoomBounds.removeListener (boundsListener);
    }

    /** Populates this widget. */
    private void populate()
    {
        // Later children are drawn above and picked first, so the handles sit over the rectangle,
        // which sits over the full-plot drag area.
        List children = getChildren();

        children.add (createDragArea());
        children.add (createSelectionRect());
        children.addAll (createHandles());
    }

    /**
     * Creates a drag area, which spans the entire plot.
     *
     * @return new drag area
     */
    private Node createDragArea()
    {
        Rectangle area = new Rectangle();
        // Zero opacity hides the area, while a node with visible set true still receives mouse
        // events, so a press outside the box starts a new one.
        area.setOpacity (0);
        area.setCursor (Cursor.CROSSHAIR);
        // Sizing follows the graph model, so the drag area covers the whole plot as it resizes.
        area.widthProperty().bind (chart.getGraphModel().widthProperty());
        area.heightProperty().bind (chart.getGraphModel().heightProperty());
        area.setUserData ((DragHandler) ((Point2D anchor, Point2D currLoc, Object state) ->
        {
            // The first call gets null state and takes the pick point as the fixed corner; that
            // corner is returned, so a caller that feeds the result back as state keeps the same
            // origin for later calls.
            Point2D current = state == null ? anchor : (Point2D) state;
            dragBox (current, currLoc);
            return current;
        }));
        return area;
    }

    /**
     * Creates a "selection box" area, which displays the region that the user has specified.
     *
     * @return new drag area
     */
    private Node createSelectionRect()
    {
        Rectangle selectionRect = new Rectangle();
        selectionRect.setCursor (Cursor.MOVE);
        selectionRect.setStrokeWidth (STROKE_WIDTH);
        selectionRect.strokeProperty().bind (colorProperty());
        // The fill is the current color at 10% opacity and is recomputed whenever colorProperty
        // changes.
        selectionRect.fillProperty().bind (new ObjectBinding()
        {
            { bind (colorProperty()); }

            protected Paint computeFill()
            {
                final float opacity = 0.1f;
                return ColorUtil.withOpacity (getColor(), opacity);
            }

            @Override protected Object computeValue()
            {
                return computeFill();
            }
        });
        // selectDouble reads the named getter of the current Bounds, so each replacement of
        // zoomBounds moves the rectangle.
        selectionRect.xProperty().bind (Bindings.selectDouble (zoomBounds, "minX"));
        selectionRect.yProperty().bind (Bindings.selectDouble (zoomBounds, "minY"));
        // Bindings.max applies MIN_SIZE: a width of 2 draws as MIN_SIZE, while the stored box
        // stays 2 wide.
        selectionRect.widthProperty().bind (Bindings.max (MIN_SIZE,
                Bindings.selectDouble (zoomBounds, "width")));
        selectionRect.heightProperty().bind (Bindings.max (MIN_SIZE,
                Bindings.selectDouble (zoomBounds, "height")));
        selectionRect.visibleProperty().bind (new BooleanBinding()
        {
            { super.bind (flashing, zoomBounds); }

            @Override protected boolean computeValue()
            {
                // The rectangle is hidden when the box equals the full-range box, unless a flash
                // is running.
                return   !zoomBounds.get().equals (toBounds (ZoomRange.FULL))
                        || flashing.get();
            }
        });
        selectionRect.setUserData ((DragHandler) ((Point2D anchor, Point2D currLoc, Object anchor2) ->
        {
            // The rectangle's handler shifts the box by the offset between the pick point and the
            // current point and returns null as its state.
            moveBox (anchor, currLoc);
            return null;
        }));
        return selectionRect;
    }

    /**
     * Creates drag handles at the corners and edges of the box.
     *
     * @return drag handles
     */
    private List createHandles()
    {
        List<Rectangle> handles = new LinkedList<>();

        ObjectProperty zoomBoundsProperty = zoomBounds;
        ReadOnlyObjectProperty zoomState = chart.getSpectrumView().getZoomController().zoomStateProperty();
        // Recomputed from the controller's zoom state and passed to every handle; how Corner and
        // Edge use it is inside those classes.
        BooleanBinding zoomed = new BooleanBinding()
        {
            {
                super.bind (zoomState);
            }

            @Override protected boolean computeValue()
            {
                return ((ZoomRange) zoomState.get()).isZoomed();
            }
        };
        // These bindings are shared by all eight handles, so each handle follows every change of
        // zoomBounds.
        DoubleBinding minX = Bindings.selectDouble (zoomBoundsProperty, "minX"),
                maxX = Bindings.selectDouble (zoomBoundsProperty, "maxX");
        DoubleBinding minY = Bindings.selectDouble (zoomBoundsProperty, "minY"),
                maxY = Bindings.selectDouble (zoomBoundsProperty, "maxY");
        DoubleBinding width = Bindings.selectDouble (zoomBoundsProperty, "width");
        DoubleBinding height = Bindings.selectDouble (zoomBoundsProperty, "height");

        // Northwest and northeast handles
        Rectangle nwHandle = new Corner (this, zoomed, zoomBoundsProperty)
        {
            // Each corner handle returns the opposite corner of the box as its anchor: (maxX,
            // maxY) here, since this handle sits at (minX, minY).
            @Override public Point2D getAnchor (Bounds box)
            {
                return new Point2D (box.getMaxX(), box.getMaxY());
            }
        };
        nwHandle.setCursor (Cursor.NW_RESIZE);
        // Subtracting HANDLE_SIZE centers a handle on its corner, given that HANDLE_SIZE is half
        // the handle thickness.
        nwHandle.xProperty().bind (minX.subtract (HANDLE_SIZE));
        nwHandle.yProperty().bind (minY.subtract (HANDLE_SIZE));
        handles.add (nwHandle);

        Rectangle neHandle = new Corner (this, zoomed, zoomBoundsProperty)
        {
            @Override public Point2D getAnchor (Bounds box)
            {
                return new Point2D (box.getMinX(), box.getMaxY());
            }
        };
        neHandle.setCursor (Cursor.NE_RESIZE);
        neHandle.xProperty().bind (maxX.subtract (HANDLE_SIZE));
        neHandle.yProperty().bind (minY.subtract (HANDLE_SIZE));
        handles.add (neHandle);

        // Southwest and southeast handles
        Rectangle swHandle = new Corner (this, zoomed, zoomBoundsProperty)
        {
            @Override public Point2D getAnchor (Bounds box)
            {
                return new Point2D (box.getMaxX(), box.getMinY());
            }
        };
        swHandle.setCursor (Cursor.SW_RESIZE);
        swHandle.xProperty().bind (minX.subtract (HANDLE_SIZE));
        swHandle.yProperty().bind (maxY.subtract (HANDLE_SIZE));
        handles.add (swHandle);

        Rectangle seHandle = new Corner (this, zoomed, zoomBoundsProperty)
        {
            @Override public Point2D getAnchor (Bounds box)
            {
                return new Point2D (box.getMinX(), box.getMinY());
            }
        };
        seHandle.setCursor (Cursor.SE_RESIZE);
        seHandle.xProperty().bind (maxX.subtract (HANDLE_SIZE));
        seHandle.yProperty().bind (maxY.subtract (HANDLE_SIZE));
        handles.add (seHandle);

        // North and south edges
        Rectangle northHandle = new Edge (this, true, zoomed, zoomBoundsProperty)
        {
            // Edge handles return the opposite edge's coordinate; north and south pass true to
            // Edge, west and east pass false.
            @Override public Double getAnchor (Bounds box)
            {
                return box.getMaxY();
            }
        };
        northHandle.setCursor (Cursor.N_RESIZE);
        // Edges run between the corner handles: with a box at minX 0 and width 100, and
        // HANDLE_SIZE 5, the north edge spans x 5 to 95, centered on minY with height 10.
        northHandle.xProperty().bind (minX.add (HANDLE_SIZE));
        northHandle.yProperty().bind (minY.subtract (HANDLE_SIZE));
        northHandle.widthProperty().bind (width.subtract (HANDLE_SIZE * 2));
        northHandle.setHeight (HANDLE_SIZE * 2);
        handles.add (northHandle);

        Rectangle southHandle = new Edge (this, true, zoomed, zoomBoundsProperty)
        {
            @Override public Double getAnchor (Bounds box)
            {
                return box.getMinY();
            }
        };
        southHandle.setCursor (Cursor.S_RESIZE);
        southHandle.xProperty().bind (minX.add (HANDLE_SIZE));
        southHandle.yProperty().bind (maxY.subtract (HANDLE_SIZE));
        southHandle.widthProperty().bind (width.subtract (HANDLE_SIZE * 2));
        southHandle.setHeight (HANDLE_SIZE * 2);
        handles.add (southHandle);

        // West and east edges
        Rectangle westHandle = new Edge (this, false, zoomed, zoomBoundsProperty)
        {
            @Override public Double getAnchor (Bounds box)
            {
                // The west handle, at minX, takes the east edge maxX as its anchor; the east
                // handle below does the reverse.
                return box.getMaxX();
            }
        };
        westHandle.setCursor (Cursor.W_RESIZE);
        westHandle.xProperty().bind (minX.subtract (HANDLE_SIZE));
        westHandle.yProperty().bind (minY.add (HANDLE_SIZE));
        westHandle.heightProperty().bind (height.subtract (HANDLE_SIZE * 2));
        westHandle.setWidth (HANDLE_SIZE * 2);
        handles.add (westHandle);

        Rectangle eastHandle = new Edge (this, false, zoomed, zoomBoundsProperty)
        {
            @Override public Double getAnchor (Bounds box)
            {
                return box.getMinX();
            }
        };
        eastHandle.setCursor (Cursor.E_RESIZE);
        eastHandle.xProperty().bind (maxX.subtract (HANDLE_SIZE));
        eastHandle.yProperty().bind (minY.add (HANDLE_SIZE));
        eastHandle.heightProperty().bind (height.subtract (HANDLE_SIZE * 2));
        eastHandle.setWidth (HANDLE_SIZE * 2);
        handles.add (eastHandle);

        return handles;
    }

    /**
     * Resizes the zoombox to span the mouse drag region.
     *
     * @param start drag origin
     * @param current drag finish
     */
    private void dragBox (Point2D start, Point2D current)
    {
        // A null point throws IllegalArgumentException before the box is touched.
        Preconditions.checkArgument (start != null);
        Preconditions.checkArgument (current != null);
        double x = start.getX(), y = start.getY();
        // A drag up or left gives a negative size, which is flipped and moved: start (10, 20) to
        // current (4, 30) gives w -6, so the box becomes (4, 20, 6, 10).
        double w = current.getX() - x, h = current.getY() - y;
        if (w < 0)
        {
            w *= -1;
            x -= w;
        }
        if (h < 0)
        {
            h *= -1;
            y -= h;
        }
        zoomBounds.set (new BoundingBox (x, y, w, h));
    }

    /**
     * Moves the zoombox to match the mouse drag location.
     *
     * @param start drag origin
     * @param current current drag location
     */
    private void moveBox (Point2D start, Point2D current)
    {
        Preconditions.checkArgument (start != null);
        Preconditions.checkArgument (current != null);
        Bounds box = (Bounds) zoomBounds.get();
        // Movement is limited to the plot bounds and the size of the box is kept, so moving never
        // resizes it.
        Bounds area = plotArea.getPlotBounds();
        // Constrain drag distances
        double dX = current.getX() - start.getX(), dY = current.getY() - start.getY();
        // With the box from x 10 to 50, a plot maxX of 60 and dX 20, 50 + 20 exceeds 60, so dX
        // becomes 10; Math.max with 0 makes a box already past the edge stay put instead of
        // jumping back.
        if ((box.getMaxX() + dX) > area.getMaxX()) // dragging right
            dX = Math.max (0, area.getMaxX() - box.getMaxX());
        else if ((box.getMinX() + dX) < area.getMinX()) // dragging left
            dX = Math.min (0, area.getMinX() - box.getMinX());
        // The vertical clamp works like the horizontal one, checking maxY first and minY only when
        // the first test fails.
        if ((box.getMaxY() + dY) > area.getMaxY())
            dY = Math.max (0, area.getMaxY() - box.getMaxY());
        else if ((box.getMinY() + dY) < area.getMinY())
            dY = Math.min (0, area.getMinY() - box.getMinY());
        // Update zoom box
        zoomBounds.set (new BoundingBox (box.getMinX() + dX, box.getMinY() + dY,
                                        box.getWidth(), box.getHeight()));
    }

    /**
     * Converts a zoom state to a zoom box.
     *
     * @param zoom zoom state
     * @return zoom box
     */
    private Bounds toBounds (ZoomRange zoom)
    {
        final Bounds chartRange = plotArea.getPlotBounds();
        final double width = chartRange.getWidth();
        final double height = chartRange.getHeight();
        // The zoom range is scaled by the plot's pixel width and height, with the box origin at 0:
        // a 400-pixel-wide plot with x0 0.25 and x1 0.75 gives x 100 and w 200.
        final double x = width * zoom.getX0(), w = (width * zoom.getX1()) - x;
        final double y = height * zoom.getY0(), h = (height * zoom.getY1()) - y;
        return new BoundingBox (x, y, w, h);
    }

    /**
     * Converts a zoom box to a zoom state.
     *
     * @param box zoom box
     * @return zoom state
     */
    private ZoomRange toZoomState (Bounds box)
    {
        final Bounds chartRange = plotArea.getPlotBounds();
        final double width = chartRange.getWidth();
        final double height = chartRange.getHeight();
        // The inverse of toBounds: x 100 and width 200 in a 400-pixel plot give x0 0.25 and x1
        // 0.75; a plot of zero width or height gives non-finite fractions.
        final double x0 = box.getMinX() / width, x1 = (box.getWidth() / width) + x0;
        final double y0 = box.getMinY() / height, y1 = (box.getHeight() / height) + y0;
        return new ZoomRange (x0, x1, y0, y1);
    }

    /** {@inheritDoc} */
    @Override public Object dragged (final Node dragArea, final Point2D anchor,
            final Point2D current, final Object anchor2)
    {
        Object userData = dragArea.getUserData();
        // Only nodes whose user data is a DragHandler update lastDragTime; drags on any other node
        // do nothing and return null.
        if (userData instanceof DragHandler)
        {
            lastDragTime = System.currentTimeMillis();
            return ((DragHandler) userData).dragged (anchor, current, anchor2);
        }
        else
            return null;
    }
}
