package bratenia.ccma.graph.view;

import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.ccma.widget.Presenter;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.a.c.c.chart.AxisBase;
import bratenia.ccma.a.c.c.chart.AxisTicks;
import bratenia.ccma.a.c.c.chart.YAxis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.chart.pathoverlay.RenderModeNode;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.zoom.ZoomableView;
import bratenia.ccma.convert.DataSpectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.utils.BoundsUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.svg.SvgUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.collections.ObservableSet;
import javafx.geometry.Bounds;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.Bindings;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * View of a specified chart.  To be displayed in the scroll pane.
 */
public class SpectrumPlotCanvas
    extends ZoomableView
{
    public static final Cursor CROSSHAIR_CURSOR = Cursor.CROSSHAIR;

    private ReadOnlyObjectWrapper mousePosition = new BoundsWrapper(null);
    private AxisTicks xAxis;
    private YAxis yAxis;
    private boolean relayoutPending = false;

    private DialogEventFilter mouseFilter;
    private ChangeListener disabledListener;
    private StateListener stateListener;
    private Spectrum.Listener frequencyListener;
    private ChangeListener layoutBoundsListener;
    private ChangeListener visibilityListener;

    /**
     * Create a new view for the specified chart.
     */
    public SpectrumPlotCanvas(
            final GraphView inChart)
    {
        super(inChart);
        Preconditions.checkNotNull(inChart);
        
        // make sure the graph is focus traversable (not allowed by default)
        setFocusTraversable(true);
        // Use the custom graph cursor
        setCursor(CROSSHAIR_CURSOR);
        
        // Set the css stylesheet class on creation
        this.getStyleClass().add("graph");      

        //wait to set up the rest of the graph until there aren't other tasks
        //on the queue
        FxThreads.setEnabled(true);
        // The rest of setup is deferred to the FX queue. Until init runs, xAxis and yAxis are
        // null, so dispose before then would fail on detach.
        FxThreads.runLater(this::init);
    }
    
    /**
     * Setup the view when it is first created.
     */
    public void init()
    {
        // This guards against a second init, which would add duplicate axes and listeners.
        Preconditions.checkState(xAxis == null && yAxis == null, "initialize() was called twice");
        
        // create the X and Y axes
        xAxis = new AxisTicks(getChart());
        yAxis = new YAxis(getChart());
        
        // add the X and Y axes to the view
        getWidgets().add(xAxis);
        getWidgets().add(yAxis);
        
        // add this graph view's listeners
        addListeners();
    }

    /**
     * Listeners are removed before the axes detach, because removeListeners still reads the axes'
     * properties.
     */
    @Override
    public void dispose()
    {
        // remove the GraphView's listeners
        removeListeners();
        
        // unlink the axes from the chart
        xAxis.detach();
        yAxis.detach();
        
        // call the super class to do its part of disposing
        super.dispose();
    }
    
    /**
     * Add the listeners to this GraphView.
     */
    private void addListeners()
    {
        // Add listener for tracking the mouse position.
        mouseFilter = rawEvent ->
        {
            // If the chart is disabled, remove the position line,
            // otherwise show the position line.
            MouseEvent event = (MouseEvent)rawEvent;
            
            // The mouse position, or null when it is not over the enabled view.
            Point2D point = null;
            
            // if this object doesn't have a window, nothing to do.
            Scene scene = SpectrumPlotCanvas.this.getScene();
            Window dialog = scene == null ? null : scene.getWindow();
            // A null event, a disabled view, or a view with no window all leave point null.
            // MOUSE_EXITED also falls through to null, which is how the position clears when the
            // cursor leaves.
            if (!SpectrumPlotCanvas.this.isDisabled()  &&  event != null  &&  dialog != null)
            {
                EventType etype = event.getEventType();
                if (etype == MouseEvent.MOUSE_DRAGGED
                        || etype == MouseEvent.MOUSE_MOVED
                        || etype == MouseEvent.MOUSE_ENTERED)
                {
                    // The event is retargeted before its coordinates are read, so X and Y are in
                    // this view's coordinate space.
                    MouseEvent mevent = retarget(event);
                    point = new Point2D(mevent.getX(), mevent.getY());
                }
            }
            
            // update the value of the mouse position.
            mousePosition.set(point);
        };
        addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);
        
        // add a listener to the disabled property: whenever the view becomes enabled,
        // the mouse position is recomputed
        disabledListener = (property, oldval, newval) ->
        {
            // Only a change to enabled calls the filter, and it passes a null event. The filter
            // then always stores a null position, so a stale point is cleared until the next mouse
            // move sets it again.
            if (!(Boolean)newval)
            {
                // time to clear the mouse position
                mouseFilter.handle(null);
            }
        };
        disabledProperty().addListener(disabledListener);
        
        // Disable the chart area if there's no data.
        // Add a state change listener for tracking when to disable the view.
        GraphState gstate = this.getChart().getGraphState();
        stateListener = event ->
        {
            boolean ready = gstate.isReady();
            boolean hasData = gstate.getSpectrum() != null;
            // The view is disabled unless the state is ready and holds a spectrum. A change to
            // disabled feeds the disabled listener above.
            setDisable(!ready || !hasData);
            
            // if the spectrum property is changing, repaint the frequency data
            if (event.equals(GraphState.GraphProperty.SPECTRUM))
                updateViewport();
        };
        // This is called once right away so the disabled state and viewport match the current
        // graph state before any change arrives.
        stateListener.stateChanged(GraphState.GraphProperty.SPECTRUM);
        gstate.addListener(stateListener, GraphState.GraphProperty.SPECTRUM, ChangeSource.UpdateCause.USER_INPUT);
        
        // The spectrum object fires this notification when the underlying frequency domain data
        // is changed.  When that happens, we need to update.
        frequencyListener = (spect,kind) ->
        {
            if (DataSpectrum.DataKind.FREQ_DATA.equals(kind))
                updateViewport();
        };
        gstate.createView().addListener(frequencyListener, DataSpectrum.DataKind.FREQ_DATA);
        
        // when the layout bounds of either axis change, update the insets later on the FX thread
        layoutBoundsListener = (prop,oldval,newval) ->
        {
            // The listener runs two ways: either directly (from the visiblity listener),
            // or from when the layout bounds change.  Repeated calls are merged into one update.
            if (!relayoutPending)
            {
                // The flag is set before the deferred task is queued. Further layout or visibility
                // changes before the task runs then queue nothing more, so a burst of changes
                // gives a single insets update.
                relayoutPending = true;
                FxThreads.runLater(() ->
                {
                    // This re-checks the flag because the task may already be stale by the time it
                    // runs. The flag is cleared before the update, so a change during
                    // updateLayoutInsets can schedule a fresh pass.
                    if (relayoutPending)
                    {
                        relayoutPending = false;
                        updateLayoutInsets();
                    }
                });
            }
        };
        xAxis.layoutBoundsProperty().addListener(layoutBoundsListener);
        yAxis.layoutBoundsProperty().addListener(layoutBoundsListener);
        
        // If either axis becomes hidden or shown, the plot area gets a different amount of space.
        // When the axis visibility changes, relay out the display.
        visibilityListener = (prop,oldval,newval) -> layoutBoundsListener.changed(null, null, null);
        xAxis.visibleProperty().addListener(visibilityListener);
        yAxis.visibleProperty().addListener(visibilityListener);
    }
    
    /**
     * Remove the views listeners.
     */
    private void removeListeners()
    {
        removeEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);
        disabledProperty().removeListener(disabledListener);
        
        GraphState gstate = this.getChart().getGraphState();
        gstate.removeListener(stateListener);
        
        // createView() returns the model's one observer, the one addListeners added the listener to.
        gstate.createView().removeListener(frequencyListener);
        
        xAxis.layoutBoundsProperty().removeListener(layoutBoundsListener);
        yAxis.layoutBoundsProperty().removeListener(layoutBoundsListener);
        
        xAxis.visibleProperty().removeListener(visibilityListener);
        yAxis.visibleProperty().removeListener(visibilityListener);
    }

    /**
     * Called when one of the Axes change visibility or size to update the insets
     * reserved for the axes.
     */
    private final void updateLayoutInsets()
    {
        // The top and left insets are -1 and only right and bottom are set: the Y axis width and
        // the X axis height. A hidden axis reserves 0. Sizes are truncated to int, so an axis 37.8
        // wide reserves 37.
        if (xAxis == null || yAxis == null) return; // init has not run yet: no axes to reserve for
        Insets insets = new Insets(
                -1,
                yAxis.isVisible() ? (int)yAxis.getLayoutBounds().getWidth() : 0,
                xAxis.isVisible() ? (int)xAxis.getLayoutBounds().getHeight() : 0,
                -1);
        setInsets(insets);
    }

    /**
     * Get the property for the position of the mouse.
     * The position is {@code null} when the cursor is outside the view or the view is disabled.
     *
     * @return
     *      the read-only mouse position property
     */
    public final ReadOnlyProperty mousePositionProperty()
    {
        return mousePosition.getReadOnlyProperty();
    }

    /**
     * Get the current mouse position, or null if there is none.
     */
    public final Point2D getMousePosition()
    {
        return (Point2D)mousePositionProperty().getValue();
    }

    /**
     * Set the view as busy.  Relays the call to the scrollpane.
     *
     * @param busy
     *      true to indicate the view is blocked due to busy work e.g. SVG output generation.
     * @param title
     *      The title describing the busy work.
     */
    public final void setBusy(boolean busy, String title)
    {
        // the logic to contain the busy view(s) all lives in the scroll pane,
        // so get the parent of this view from the parent list
        for (Node parent = getParent();  parent != null;  parent = parent.getParent())
        {
            // Only the nearest GraphScrollPane ancestor is told. With no such ancestor the call
            // does nothing.
            if (parent instanceof GraphScrollPane)
            {
                ((GraphScrollPane)parent).setOverlayFlag(busy, title);
                break;
            }
        }
    }
    
    /**
     * Returns true if the view is busy (e.g. with an SVG export or snapshot).
     *
     * @return
     *      true if the containing scroll pane shows the view as busy, otherwise false.
     */
    /** Fits the data window to the series shown again and lays the view out anew. */
    protected final void redraw()
    {
        updateViewport();
        requestLayout();
    }

    /** Locks the view against user interaction (true) for the given reason, or unlocks it. */
    public final void setLocked(boolean locked, String reason)
    {
        setBusy(locked, reason);
    }

    /** The whole data the plot shows, unzoomed (points across, intensity up), as the zoom fractions count it. */
    public final Rectangle2D getDataBounds()
    {
        return getViewport();
    }

    public final Rectangle2D getPlotBounds()
    {
        return getPlotArea();
    }

    /** The part of the data shown, in data units (points, and the y values of the data). */
    public final Rectangle2D getVisibleArea()
    {
        return getZoomViewport();
    }

    public final ReadOnlyObjectProperty rangeProperty()
    {
        return zoomViewportProperty();
    }

    /** Changes when the data shown changes. */
    public final Observable plotContentProperty()
    {
        return viewportProperty();
    }

    /** Changes when the pixel area of the plot changes. */
    public final Observable plotViewportProperty()
    {
        return plotAreaProperty();
    }

    /** Changes when a layer of the plot is to be drawn anew, or is hidden. */
    public final Observable plotLayersProperty()
    {
        return layersChanged;
    }

    /** Tells {@link #plotLayersProperty()} that a layer is to be drawn anew, or is hidden. */
    public final void layerChanged()
    {
        layersChanged.set(!layersChanged.get());
    }

    private final BooleanProperty layersChanged = new SimpleBooleanProperty();

    /** Changes when the filter of the layers shown changes. */
    public final Observable plotOverlayProperty()
    {
        return filterProperty();
    }

    /** Data units per pixel across. */
    public final double getHorizontalScale()
    {
        return getXScale();
    }

    /** Data units per pixel down. */
    public final double getVerticalScale()
    {
        return getYScale();
    }

    public final double getXResolution()
    {
        return getXScale();
    }

    public final double getYResolution()
    {
        return getYScale();
    }

    /** The data step of one pixel across, by which the keyboard nudges. */
    public final double getHorizontalStep()
    {
        return getXScale();
    }

    public final double getVerticalStep()
    {
        return getYScale();
    }

    /** Sets the margins of the plot area; a negative side keeps its margin. */
    public final void setChartInsets(Insets insets)
    {
        setInsets(insets);
    }

    /** The data point under the given pixel. */
    public final Point2D toDataPoint(Point2D pixel)
    {
        return toVisiblePoint(pixel);
    }

    /** The pixel of a data value on the given axis (true for x). */
    public final double toScreen(double value, boolean isX)
    {
        return toFull(value, isX);
    }

    /** The pixel across of a data x, in the zoomed view when visible is set, else in the whole data. */
    public final double toPixelX(double x, boolean visible)
    {
        final Rectangle2D plot = getPlotArea();
        final Rectangle2D v = visible ? getZoomViewport() : getViewport();
        return (x - v.getMinX()) / v.getWidth() * plot.getWidth() + plot.getMinX();
    }

    /** The pixel down of a data y, in the zoomed view when visible is set, else in the whole data. */
    public final double toPixelY(double y, boolean visible)
    {
        final Rectangle2D plot = getPlotArea();
        final Rectangle2D v = visible ? getZoomViewport() : getViewport();
        return (1.0 - (y - v.getMinY()) / v.getHeight()) * plot.getHeight() + plot.getMinY();
    }

    /** The data y under a pixel down; the inverse of {@link #toPixelY}. */
    public final double toValueY(double pixelY, boolean visible)
    {
        final Rectangle2D plot = getPlotArea();
        final Rectangle2D v = visible ? getZoomViewport() : getViewport();
        return (1.0 - (pixelY - plot.getMinY()) / plot.getHeight()) * v.getHeight() + v.getMinY();
    }

    /**
     * The whole canvas as bounds, in pixels; follows {@link #getBounds()}. The axes draw their labels
     * in its right and bottom bands, which {@link #updateLayoutInsets()} keeps out of the plot area.
     */
    public final ObjectBinding<Bounds> canvasBoundsProperty()
    {
        if (canvasBounds == null)
        {
            canvasBounds = Bindings.createObjectBinding(() -> getBounds(), boundsProperty());
        }
        return canvasBounds;
    }

    private ObjectBinding<Bounds> canvasBounds;

    public final Bounds getCanvasBounds()
    {
        return canvasBoundsProperty().get();
    }

    public final ReadOnlyObjectProperty<Rectangle2D> plotBoundsProperty()
    {
        return plotAreaProperty();
    }

    /** The data shown (zoomed), in data units. */
    public final Rectangle2D getVisibleDataRect()
    {
        return getZoomViewport();
    }

    public final ReadOnlyObjectProperty visibleDataRectProperty()
    {
        return zoomViewportProperty();
    }

    /** The whole data, in data units. */
    public final Rectangle2D getFullBounds()
    {
        return getViewport();
    }

    public final ZoomController getZoom()
    {
        return getZoomController();
    }

    public final ZoomController getZoomModel()
    {
        return getZoomController();
    }

    /** The widget layers, to which a tool adds its own. */
    public final ObservableSet<Widget> getLayers()
    {
        return getWidgets();
    }

    public final ObservableSet<Widget> getLines()
    {
        return getWidgets();
    }

    public final void installContextMenu(ContextMenu menu)
    {
        setContextMenu(menu);
    }

    public final ContextMenu getInstalledContextMenu()
    {
        return getContextMenu();
    }

    /** Where the mouse was when the context menu was asked for, in pixels. */
    public final Point2D getContextMenuPoint()
    {
        return getMousePosition();
    }

    public final Rectangle2D getVisibleBounds()
    {
        return getZoomViewport();
    }

    public final Rectangle2D getDataWindow()
    {
        return getZoomViewport();
    }

    public final Rectangle2D getVisibleRange()
    {
        return getZoomViewport();
    }

    public final ReadOnlyObjectProperty visibleRangeProperty()
    {
        return zoomViewportProperty();
    }

    /** Changes whenever the mapping of data x to pixels changes with the zoom. */
    public final ReadOnlyObjectProperty xAxisProperty()
    {
        return zoomViewportProperty();
    }

    public final ReadOnlyObjectProperty xScaleProperty()
    {
        return zoomViewportProperty();
    }

    public final ReadOnlyObjectProperty transformProperty()
    {
        return zoomViewportProperty();
    }

    /** Data units per pixel across. */
    public final double getResolution()
    {
        return getXScale();
    }

    /** The data value (x when isX, else y) at a pixel of the zoomed view. */
    public final double toDataCoordinate(double pixel, boolean isX)
    {
        return isX ? toPointsX(pixel, true) : toValueY(pixel, true);
    }

    public final double screenToValue(double pixel, boolean isX)
    {
        return toDataCoordinate(pixel, isX);
    }

    /** The pixel of a data value (x when isX, else y) in the zoomed view. */
    public final double toPixelCoordinate(double value, boolean isX)
    {
        return isX ? toPixelX(value, true) : toPixelY(value, true);
    }

    public final double valueToScreen(double value, boolean isX)
    {
        return toPixelCoordinate(value, isX);
    }

    public final double toPixel(double value, boolean isX)
    {
        return toPixelCoordinate(value, isX);
    }

    /** The pixel across of a data x, in the zoomed view when visible is set. */
    public final double toScreenX(double x, boolean visible)
    {
        return toPixelX(x, visible);
    }

    /** The data point under a pixel of the zoomed view. */
    public final Point2D toGraph(Point2D pixel)
    {
        return toDataPoint(pixel);
    }

    public final Point2D toModel(Point2D pixel)
    {
        return toDataPoint(pixel);
    }

    public final Point2D toPointCoordinates(Point2D pixel)
    {
        return toDataPoint(pixel);
    }

    /** The widgets shown, to which a tool adds its own. */
    public final ObservableSet<Widget> getItems()
    {
        return getWidgets();
    }

    /** Same as {@link #findHit}: the widget under the mouse event, or null. */
    public final Widget pickItem(MouseEvent event, boolean noTransparent)
    {
        return findHit(event, noTransparent);
    }

    /** The widget under the mouse event, or null. */
    public final Widget findHit(MouseEvent event, boolean noTransparent)
    {
        return widgetAt(event, noTransparent);
    }

    /** Takes the mouse position from the event, as the mouse filter does while it moves. */
    public final void trackMouse(MouseEvent event)
    {
        final MouseEvent e = retarget(event);
        mousePosition.set(isDisabled() ? null : new Point2D(e.getX(), e.getY()));
    }

    /** The mouse interaction with this view: active while a mouse button is held on it. */
    public final Interaction getInteraction()
    {
        if (interaction == null)
        {
            interaction = new Interaction();
            addEventFilter(MouseEvent.MOUSE_PRESSED, e -> interaction.setActive(true));
            addEventFilter(MouseEvent.MOUSE_RELEASED, e -> interaction.setActive(false));
        }
        return interaction;
    }

    private Interaction interaction;

    /** Whether a mouse interaction with a view is under way. */
    public static final class Interaction
    {
        private final BooleanProperty active = new SimpleBooleanProperty(false);

        public BooleanProperty activeProperty()
        {
            return active;
        }

        public boolean isActive()
        {
            return active.get();
        }

        public void setActive(boolean value)
        {
            active.set(value);
        }
    }

    public final boolean isBusy()
    {
        // the logic to contain the busy view(s) all lives in the scroll pane,
        // so get the parent of this view from the parent list
        for (Node parent = getParent();  parent != null;  parent = parent.getParent())
        {
            if (parent instanceof GraphScrollPane)
            {
                return ((GraphScrollPane)parent).isOverlayVisible();
            }
        }
        // If there is no GraphScrollPane ancestor, the view is never reported busy.
        return false;
    }

    /**
     * Get the list of data series for this chart.  There is at most one.
     * 
     * @return
     *      a non-null List containing all series.
     */
    @Override
    protected List getSeries()
    {
        // Build a list with the current spectrum in it, if there is one
        List list = Lists.newLinkedList();
        SpectralAxis series = this.getChart().getGraphState().getSpectrum();
        if (series != null)
            list.add(series);        
        return list;
    }

    /**
     * Renders this view's visible contents as SVG.
     *
     * @param bounds
     *      The bounds in local coordinate to export.  An empty rectangle exports the entire bounds in local coordinates.
     * @param ranges
     *      The chart.X and chart.Y range to export.  Null exports the currently visible ranges.
     * @param filter
     *      The filter to apply to the output, or null to include everything otherwise selected.
     * @param includeSelection
     *      true to keep the current emphasis of the render mode layers; false renders them without emphasis.
     * @param docIn
     *      The document to render to, or null to create a new document.  This allows an output document
     *      to be re-used for multiple snapshots.
     * @return
     *      The rendered document
     */
    public final SVGDocument exportSvg(Rectangle2D bounds, ZoomRange ranges, Predicate filter, boolean includeSelection, SVGDocument docIn)
    {
        // if a null document was passed, create a new document of the appropriate size
        if (docIn == null)
        {
            // A null or empty rectangle sizes the document to the entire local bounds, as
            // renderSnapshot renders them.
            Rectangle2D docBounds = (bounds == null || bounds.getWidth() <= 0.0 || bounds.getHeight() == 0.0)
                    ? BoundsUtils.toRectangle(getBoundsInLocal()) : bounds;
            docIn = SvgUtils.createDocument(docBounds.getWidth(), docBounds.getHeight(), Color.WHITE);
            
            // add a default font family to the SVG element style in the document
            String styleRaw = docIn.getDocumentElement().getAttribute("style");
            // A leading space is added so the font family appends cleanly to any existing style
            // text.
            styleRaw += " font-family: Arial, Helvetica, SansSerif;";
            docIn.getDocumentElement().setAttribute("style", styleRaw);
        }
        
        return (SVGDocument)renderSnapshot(bounds, ranges, filter, includeSelection, docIn);
    }
    
    /**
     * Renders this view's contents as an image, which is then put into a snapshot writable image.
     *
     * @param params
     *      the snapshot parameters, or null to create a default snapshot params
     * @param bounds
     *      The bounds in local coordinate to export.  An empty rectangle exports the entire bounds in local coordinates.
     * @param ranges
     *      The chart.X and chart.Y range to export.  Null exports the currently visible ranges.
     * @param filter
     *      The filter to apply to the output, or null to include everything otherwise selected.
     * @param includeSelection
     *      true to keep the current emphasis of the render mode layers; false renders them without emphasis.
     * @param imageIn
     *      The pre-allocated image to render to, or null to generate a new image.
     * @return
     *      The resulting WritableImage
     */
    public final WritableImage captureImage(SnapshotParameters params, Rectangle2D bounds, ZoomRange ranges, Predicate filter, boolean includeSelection, WritableImage imageIn)
    {
        if (params == null)
            params = new SnapshotParameters();
        
        Object[] snapshotArgs = new Object[] { params, imageIn };
        return (WritableImage)renderSnapshot(bounds, ranges, filter, includeSelection, snapshotArgs);
    }
    
    /**
     * Shared implementation of the SVG and image snapshots.  The args are either the SVGDocument to render to,
     * or an array holding the SnapshotParameters and the WritableImage.
     */
    /** The shapes a snapshot draws of a widget: those of a shown layer, else its extra nodes. */
    @SuppressWarnings("unchecked")
    private static List<Node> snapshotShapes(final Widget widget)
    {
        if (widget instanceof Presenter)
            return widget.isVisible() ? (List<Node>) ((Presenter) widget).getShapes() : List.of();
        return widget.getExtraNodes();
    }

    private final Object renderSnapshot(Rectangle2D bounds, ZoomRange ranges, Predicate filter, boolean includeSelection, Object args)
    {
        Preconditions.checkNotNull(args);
        
        // Null bounds, non-positive width, or zero height all fall back to the full local bounds.
        // A negative height is not caught by this check.
        if (bounds == null
                || bounds.getWidth() <= 0.0
                || bounds.getHeight() == 0.0)
        {
            // if the bounds are empty, use the entire bounds in local coordinates
            bounds = BoundsUtils.toRectangle(getBoundsInLocal());
        }
        
        // get the ranges to render, or the current ranges if the caller didn't specify any
        if (ranges == null)
            ranges = getZoomController().getZoom();
        
        // block the view from user interaction while capturing.
        final String title = "snapshot";
        setBusy(true, title);
        
        // hold on to the old extents and zoom.
        ZoomRange zoom = getZoomController().getZoom();
        Predicate oldFilter = getFilter();
        Map widgetEmphases = new HashMap();
        PseudoClass disabled = PseudoClass.getPseudoClass("disabled");
        // Emphases are saved only when selection is excluded. The restore loop below runs under
        // the same condition and expects the same RenderModeNode set to still be present.
        if (!includeSelection)
        {
            for (Widget widget: getWidgets())
            {
                if (widget instanceof RenderModeNode)
                {
                    RenderModeNode layer = (RenderModeNode)widget;
                    widgetEmphases.put(layer, layer.getEmphasis());
                    layer.setEmphasis(StyledShapeOverlay.Emphasis.NONE);
                }
            }
        }
        
        // stop the view from being managed by its parent, resize it to the bounds and zoom it to the ranges
        this.setManaged(false);
        this.setHeight(bounds.getHeight());
        this.setWidth(bounds.getWidth());
        getZoomController().applyZoom(ranges, ZoomController.ZoomMode.NONE, false);
        
        // render without the disabled state
        pseudoClassStateChanged(disabled, false);
        
        // update the filter to include both the old filter and the selection predicate, if there is one
        Predicate newFilter = null;
        // The two filters are combined with OR, so an element passes if either filter accepts it.
        // A null on either side leaves the other filter as is.
        if (filter == null)
            newFilter = oldFilter;
        else if (oldFilter == null)
            newFilter = filter;
        else
            newFilter = filter.or(oldFilter);
        setFilter(newFilter);
        
        // save the thresholds of the visible axes and set them to 0 for the snapshot
        Map axisSettings = new HashMap();
        getWidgets().stream()
                .filter(obj -> obj.isVisible() && obj instanceof AxisBase)
                .forEach(obj ->
                {
                    AxisBase axis = (AxisBase)obj;
                    axisSettings.put(axis, axis.getThreshold());
                    axis.setThreshold(0.0);                    
                });
        
        // update the insets for the axes
        updateLayoutInsets();        
        
        // now render the contents to the correct type of snapshot object
        Object snapshot = null;
        if (args instanceof SVGDocument)
        {
            snapshot = args;
            
            // first, do a layout to make sure everything is in the correct place
            layout();
            
            // render nested widgets to the SVG, ordered by widget index with the blocked widgets first
            SVGDocument svg = (SVGDocument)snapshot;
            Element tree = svg.getDocumentElement();
            
            // append the SVG of the visible shapes of every widget to the output
            getWidgets().stream()
                    .sorted((w1,w2) ->
                    {
                        // Blocked widgets get their index shifted down by 1000, so they sort ahead
                        // of unblocked ones and end up earliest, underneath, in the SVG. This only
                        // holds while the widget count stays under 1000.
                        Integer i1 = w1.isBlocked() ? getWidgetIndex(w1) - 1000 : getWidgetIndex(w1);
                        Integer i2 = w2.isBlocked() ? getWidgetIndex(w2) - 1000 : getWidgetIndex(w2);
                        return i1.compareTo(i2);
                    })
                    .forEach(widget -> snapshotShapes(widget).forEach(shape ->
                    {
                        // Hidden shapes are left out of the SVG output entirely.
                        if (shape.isVisible())
                        {
                            Element element = SvgUtils.toElement(svg, shape);
                            tree.appendChild(element);
                        }
                    }));
        }
        else if (args instanceof Object[])
        {
            // get the SnapshotParameters and the WriteableImage
            SnapshotParameters params = (SnapshotParameters)((Object[])args)[0];
            WritableImage image = (WritableImage)((Object[])args)[1];
            
            // create the snapshot using the other arguments that were passed
            snapshot = snapshot(params, image);
        }
        else
        {
            // Only an SVGDocument or an Object array reaches this point from the public callers.
            // Anything else is rejected after the busy flag and view state have been changed, and
            // they are not restored.
            throw new UnsupportedOperationException();
        }

        // reset the old bounds, zoom, and filter
        this.setManaged(true);
        getZoomController().applyZoom(zoom, ZoomController.ZoomMode.NONE, false);
        axisSettings.forEach((BiConsumer<AxisBase,Double>) AxisBase::setThreshold);
        setFilter(oldFilter);
        
        // reset the disabled state
        pseudoClassStateChanged(disabled, isDisabled());
        
        // restore the RenderModeNode emphases that were changed for the snapshot
        if (!includeSelection)
        {
            for (Widget widget: getWidgets())
            {
                if (widget instanceof RenderModeNode)
                {
                    RenderModeNode layer = (RenderModeNode)widget;
                    assert widgetEmphases.containsKey(layer);
                    layer.setEmphasis((StyledShapeOverlay.Emphasis)widgetEmphases.get(layer));
                }
            }
        }
        
        // layout the axes again at the old position
        updateLayoutInsets();
        
        // allow the view to be used again
        FxThreads.runLater(() -> setBusy(false, title));
        
        return snapshot;
    }
}
