package bratenia.ccma.zoom;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.utils.BoundsUtils;
import bratenia.utils.ColorUtil;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * Box drawn while dragging with the primary button; zooms into the enclosed region on release.
 */
public final class ZoomBox extends LayoutRefreshingNode {
    /** Box in pixel bounds. */
    private final Rectangle rectangle;

    /** Starting location of zoom box. */
    private Point2D anchor = null;

    /** Mouse handler. */
    private EventHandler mouseHandler;
    /** Resets the zoombox on overzoom events. */
    private EventHandler resetHandler;
    /** Resets the zoombox when the zoom state changes. */
    private InvalidationListener resetListener;
    /** Preference listener. */
    private PreferenceListener preferenceListener;

    /**
     * @param chart
     */
    public ZoomBox(GraphView chart) {
        super(chart, false);

        // The id is what isActive looks up, so it must stay unique per chart and unchanged.
        setId("zooming-box");
        rectangle = new Rectangle();
        rectangle.setStrokeWidth(1);
        // An outside stroke keeps the 1-pixel border from eating into the box area used by
        // isTooSmall and applyZoom.
        rectangle.setStrokeType(StrokeType.OUTSIDE);

        rectangle.strokeProperty().bind(colorProperty());
        // Fill tracks the stroke color at 10% opacity; the binding recomputes whenever
        // colorProperty changes.
        rectangle.fillProperty().bind(new ObjectBinding<Paint>() {
            {
                super.bind(colorProperty());
            }

            protected Paint computeFill() {
                return ColorUtil.withOpacity(getColor(), 0.1f);
            }

            @Override
            protected Paint computeValue() {
                return computeFill();
            }
        });

        getChildren().setAll(rectangle);
        // Start hidden off-screen with zero size until the first press.
        setBoxAt(null);

        addBoxListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    private void addBoxListeners() {
        final SpectrumPlotCanvas chart = getChartData();
        final GraphState chartEvents = getChartEvents();

        // handle clicks and zooming box
        mouseHandler = e -> {
            MouseEvent me = (MouseEvent) e;
            // Shift-drags and select-region mode are left to other handlers; only plain
            // primary-button events are consumed here, and only of a gesture whose press reached
            // the plot (a press that a layer claimed never does).
            if (me.getButton() == MouseButton.PRIMARY && !me.isShiftDown() && !chartEvents.isSelectRegionMode()
                    && (anchor != null || me.getEventType() == MouseEvent.MOUSE_PRESSED)) {
                e.consume();
                me = retarget(me);
                Point2D mousePosition = new Point2D(me.getX(), me.getY());

                // Clamping keeps both corners inside the region, so the box never extends past it.
                Rectangle2D region = getRegion(getParentPane());
                if (region != null) {
                    mousePosition = BoundsUtils.clamp(mousePosition, region);
                }

                // The press of a gesture fixes the anchor; it stays until release or a reset clears
                // it (or the next press, after a gesture a layer took over before its release).
                if (anchor == null || me.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    anchor = mousePosition;
                }

                if (me.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    setBoxAt(anchor);
                } else if (me.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                    // Insetting each edge by 1 pixel leaves room for the outside stroke; a drag of
                    // 2 pixels or less gives zero size.
                    double minx = Math.min(mousePosition.getX(), anchor.getX()) + 1;
                    double maxx = Math.max(mousePosition.getX(), anchor.getX()) - 1;
                    double miny = Math.min(mousePosition.getY(), anchor.getY()) + 1;

                    setBounds(minx, miny, Math.max(0, maxx - minx), Math.max(0, Math.max(mousePosition.getY(), anchor.getY()) - 1 - miny));
                } else if (me.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    // Zoom is applied before the box is cleared because applyZoom reads the
                    // rectangle's current bounds.
                    applyZoom();

                    setBoxAt(null);
                    anchor = null;
                }
            }
        };
        chart.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        chart.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        chart.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);

        // reset zoombox on zoom state change
        resetListener = o -> {
            setBoxAt(null);
            anchor = null;
        };
        chart.getZoomController().zoomStateProperty().addListener(resetListener);

        // reset zoombox on overzoom
        resetHandler = e -> {
            setBoxAt(null);
            anchor = null;
        };
        chart.addEventHandler(ZoomableView.OverzoomEvent.OVERZOOM_TYPE, resetHandler);

        preferenceListener = k -> {
            if ("platform.graphs.color.zoombox".equals(k)) {
                setColor(Preferences.getColor("platform.graphs.color.zoombox"));
            }
        };
        Preferences.addListener(preferenceListener, "platform.graphs.color.zoombox");
        // Called once by hand so the current preference color is applied before any change
        // arrives.
        preferenceListener.preferenceChanged("platform.graphs.color.zoombox");
    }

    /**
     * Must remove exactly the instances added in addListeners, so the handler fields must not be
     * reassigned in between.
     */
    private void removeListeners() {
        final SpectrumPlotCanvas chart = getChartData();
        chart.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        chart.removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        chart.removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);

        chart.getZoomController().zoomStateProperty().removeListener(resetListener);
        chart.removeEventHandler(ZoomableView.OverzoomEvent.OVERZOOM_TYPE, resetHandler);

        Preferences.removeListener(preferenceListener);
    }

    /**
     * Collapses the box at the given point, or moves it out of view when the point is null.
     *
     * @param starting
     */
    private void setBoxAt(Point2D starting) {
        // -1000 puts the box well outside the visible area; zero size also makes it count as too
        // small.
        setBounds(starting == null ? -1000 : starting.getX(), starting == null ? -1000 : starting.getY(), 0, 0);
    }

    /**
     * @param x
     * @param y
     * @param w
     * @param h
     */
    private void setBounds(final double x, final double y, final double w, final double h) {
        rectangle.setX(x);
        rectangle.setY(y);
        rectangle.setWidth(w);
        rectangle.setHeight(h);

        // Toggles the "too-small" filter on every resize so the style follows the 25-square-pixel
        // threshold.
        setFilter(isTooSmall(), "too-small");
    }

    /**
     * Zooms into the region covered by the box, relative to the current zoom.
     */
    private void applyZoom() {
        ZoomController controller = getChartData().getZoomController();
        ZoomRange zoom = controller.getZoom();

        if (!isTooSmall()) {
            // Parent bounds include the outside stroke, so they are slightly larger than the
            // rectangle's own size.
            Rectangle2D boxParent = BoundsUtils.toRectangle(rectangle.getBoundsInParent());
            Rectangle2D plotparent = getChartData().getPlotBounds();
            // Converts to fractions of the plot; e.g. a box at x=150, width 100 on a plot at
            // x=100, width 500 gives x=0.1, endx=0.3.
            double x = (boxParent.getMinX() - plotparent.getMinX()) / plotparent.getWidth();
            double y = (boxParent.getMinY() - plotparent.getMinY()) / plotparent.getHeight();
            double endx = x + boxParent.getWidth() / plotparent.getWidth();
            double endy = y + boxParent.getHeight() / plotparent.getHeight();

            // With an existing zoom the fractions are relative to it; otherwise they are taken as
            // absolute.
            controller.applyZoom(zoom == null ? new ZoomRange(x, endx, y, endy) : zoom.relativeRange(x, endx, y, endy), ZoomMode.SINGLE, true);
        }
    }

    /**
     * @return whether the box area is below 25 square pixels
     */
    private boolean isTooSmall() {
        // Product of height and width, so a thin box such as 100 by 0.2 still counts as too small.
        return (rectangle.getHeight() * rectangle.getWidth()) < 25;
    }

    /**
     * @param chart
     * @return whether a zoom box drag is in progress on the chart
     */
    public static boolean isActive(SpectrumPlotCanvas chart) {
        final Node box = (chart == null) ? null : chart.lookup("#zooming-box");
        // Non-null anchor means a press has been seen and not yet released or reset.
        return (box == null) ? false : ((ZoomBox) box).anchor != null;
    }
}
