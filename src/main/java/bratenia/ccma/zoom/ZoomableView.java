/*
 * Sits over the data viewport and adds zooming. Each view creates its own ZoomController, passes
 * itself in, and binds a zoomed viewport to both the data viewport and the controller's zoom
 * state. Scrolls and middle clicks become controller calls or an auto-zoom action. The
 * controller's animating flag drives a cursor swap on the nearest enabled ancestor, and the
 * conversion methods map between plot pixels and data points through the plot area and the zoomed
 * viewport.
 */
package bratenia.ccma.zoom;

import bratenia.ccma.graph.view.DataViewport;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.zoom.action.AutoZoomAction;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;

import com.google.common.base.Preconditions;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import bratenia.ccma.zoom.ZoomController.ZoomMode;

/**
 * Adds a zoom layer on top of the data viewport: zoomViewport is the part of getViewport() selected
 * by the controller's zoom fractions.
 */
public abstract class ZoomableView extends DataViewport implements bratenia.ccma.core.graph.chart.AxisConfig {
  private final GraphView chart;
  private final ZoomController zoomController;

  private ReadOnlyObjectWrapper zoomViewport;

  private ChangeListener zoomCursorListener;
  private EventHandler scrollHandler;
  private EventHandler clickHandler;

  public ZoomableView(final GraphView chart) {
    super();
    Preconditions.checkArgument(chart != null);
    this.chart = chart;
    // The controller receives this view before init runs, and it registers its document listener
    // on the chart right away.
    zoomController = new ZoomController(chart, this);
    init();
  }

  @Override
  public void dispose() {
    // Handlers and the cursor listener are removed before the controller is disposed. The binding
    // exists only if zoomViewportProperty was ever called.
    teardown();
    zoomController.dispose();
    if (zoomViewport != null) {
      zoomViewport.unbind();
    }
    super.dispose();
  }

  private void init() {
    zoomCursorListener = new ChangeListener() {
      // Holds the ancestor's cursor from the start of an animation until its end, then is cleared.
      private Cursor savedCursor = null;

      public void cursorChanged(final ObservableValue value, final Boolean oldValue, final Boolean newValue) {
        // Find the nearest enabled ancestor and set the cursor there
        Parent parent = getParent();
        while (parent != null && parent.isDisabled()) {
          parent = parent.getParent();
        }

        // When no enabled ancestor exists, nothing is changed.
        if (parent != null) {
          if (newValue) {
            savedCursor = parent.getCursor();
            parent.setCursor(getCursor());
          } else {
            parent.setCursor(savedCursor);
            savedCursor = null;
          }
        }
      }

      @Override
      public void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
        // Raw ChangeListener: forwards to cursorChanged with the values cast to Boolean, which is
        // what the animating property carries.
        cursorChanged(value, (Boolean) oldValue, (Boolean) newValue);
      }
    };
    zoomController.animatingProperty().addListener(zoomCursorListener);

    clickHandler = event -> {
      final MouseEvent mouseEvent = (MouseEvent) event;
      // Only middle clicks are handled, and they are consumed only when a spectral axis exists;
      // other clicks pass on.
      if (mouseEvent.getButton() == MouseButton.MIDDLE) {
        // Auto-zoom on center button
        if (chart.getGraphModelProvider().getSpectralAxis() != null) {
          event.consume();
          final AutoZoomAction action = new AutoZoomAction(chart, null);
          chart.execute(action);
        }
      }
    };
    addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);

    scrollHandler = event -> {
      final ScrollEvent se = (ScrollEvent) event;
      // Consumed before any check, so even a zero scroll does not reach parents.
      event.consume();

      final ZoomController controller = getZoomController();
      double delta = 0.0;

      if (se.getDeltaY() == 0.0) {
        // No vertical delta: use the horizontal one
        delta = se.getDeltaX() / se.getMultiplierX();
      } else {
        // Dividing by the multiplier turns the pixel delta into wheel units.
        delta = se.getDeltaY() / se.getMultiplierY();
      }

      // Reduce to a unit step in the opposite direction of the scroll
      if (delta != 0.0) {
        // Only the sign matters, so fast and slow wheel turns give the same step size.
        delta = delta < 0.0 ? 1.0 : -1.0;

        // All three paths use SERIAL without animation, so wheel steps within 1.5 s merge into one
        // undo entry. Shortcut cuts 0.2 of the width, shift or a horizontal scroll pans by 0.1,
        // and otherwise 0.2 of the height is cut.
        if (se.isShortcutDown()) {
          // Zoom in x-direction using shortcut + scroll
          controller.zoomX(delta * 0.2, ZoomMode.SERIAL, false);
        } else if (se.isShiftDown() || se.getDeltaX() != 0.0) {
          // Shift + scroll or horizontal scroll
          controller.zoomBy(delta * 0.1, ZoomMode.SERIAL, false);
        } else {
          // Normal mousewheel zoom
          controller.zoomY(delta * 0.2, ZoomMode.SERIAL, false);
        }
      }
    };

    addEventHandler(ScrollEvent.SCROLL, scrollHandler);
  }

  private void teardown() {
    zoomController.animatingProperty().removeListener(zoomCursorListener);
    removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    removeEventHandler(ScrollEvent.SCROLL, scrollHandler);
  }

  protected GraphView getChart() {
    return chart;
  }

  public final ZoomController getZoomController() {
    return zoomController;
  }

  public final ReadOnlyObjectProperty zoomViewportProperty() {
    // Built lazily on the first request; later calls return the same bound property.
    if (zoomViewport == null) {
      zoomViewport = new BoundsWrapper();
      zoomViewport.bind(new ObjectBinding() {
        {
          final ZoomController zoomController = getZoomController();
          // Recomputes whenever the data viewport or the zoom state changes.
          super.bind(new Observable[] { viewportProperty(), zoomController.zoomStateProperty() });
        }

        // x fractions count from minX, and y fractions count from the maxY edge toward minY.
        // Example: a viewport y of 0..100 and a zoom y of 0.2..0.6 give y1 80 and y2 40, so the
        // rectangle starts at y 40 with height 40.
        protected Rectangle2D computeBounds() {
          final Rectangle2D v = getViewport();
          double x1 = v.getMinX();
          double x2 = x1 + v.getWidth();
          double y1 = v.getMinY();
          double y2 = y1 + v.getHeight();

          final double w = x2 - x1;
          final double h = y2 - y1;
          assert x1 <= x2;
          assert y1 <= y2;

          final ZoomRange zoom = zoomController.getZoom();
          assert zoom != null;

          x1 = x1 + w * zoom.getXStart();
          x2 = v.getMinX() + w * zoom.getXEnd();
          // y1 must be computed while y2 still holds the bottom edge; swapping these two lines
          // would change the result.
          y1 = y2 - h * zoom.getYStart();
          y2 = y2 - h * zoom.getYEnd();

          // Clip the resulting viewport rectangle to the full viewport
          x1 = Math.min(Math.max(x1, v.getMinX()), v.getMaxX());
          x2 = Math.min(Math.max(x2, v.getMinX()), v.getMaxX());
          y1 = Math.min(Math.max(y1, v.getMinY()), v.getMaxY());
          y2 = Math.min(Math.max(y2, v.getMinY()), v.getMaxY());

          // y2 is the smaller y here, so it is the rectangle's origin.
          return new Rectangle2D(x1, y2, x2 - x1, y1 - y2);
        }

        protected Object computeValue() {
          return computeBounds();
        }
      });
    }
    return zoomViewport.getReadOnlyProperty();
  }

  public final Rectangle2D getZoomViewport() {
    return (Rectangle2D) zoomViewportProperty().get();
  }

  public final Point2D toVisiblePoint(final Point2D point) {
    return new Point2D(toVisible(point.getX(), true), toVisible(point.getY(), false));
  }

  /** The data x of a pixel across, in the zoomed view when visible is set, else in the whole data. */
  @Override
  public double toPointsX(final double pixelX, final boolean visible) {
    if (visible) {
      return toVisible(pixelX, true);
    }
    final Rectangle2D plot = getPlotArea();
    final Rectangle2D all = getViewport();
    // Example: a plot 200 pixels wide starting at 0 and a viewport of width 50 starting at 10 map
    // pixel 100 to 35.
    return (pixelX - plot.getMinX()) / plot.getWidth() * all.getWidth() + all.getMinX();
  }

  /** The zoomed data point of a pixel. */
  @Override
  public Point2D toPoints(final Point2D pixel) {
    return toVisiblePoint(pixel);
  }

  public final Point2D toFullPoint(final Point2D point) {
    return new Point2D(toFull(point.getX(), true), toFull(point.getY(), false));
  }

  /**
   * Maps a plot pixel to a zoomed data coordinate. y is inverted, so the plot's minY edge maps to
   * the zoomed maxY. Example: plot x 0..200 and a zoomed x from 10 of width 50 map pixel 100 to
   * 35.
   */
  public final double toVisible(final double value, final boolean isX) {
    final Rectangle2D plot = getPlotArea();
    final Rectangle2D visible = getZoomViewport();

    if (isX) {
      return (value - plot.getMinX()) / plot.getWidth() * visible.getWidth() + visible.getMinX();
    } else {
      return (1.0 - (value - plot.getMinY()) / plot.getHeight()) * visible.getHeight() + visible.getMinY();
    }
  }

  /**
   * Inverse of toVisible: maps zoomed data back to plot pixels with the same y inversion.
   */
  public final double toFull(final double value, final boolean isX) {
    final Rectangle2D plot = getPlotArea();
    final Rectangle2D visible = getZoomViewport();

    if (isX) {
      return (value - visible.getMinX()) / visible.getWidth() * plot.getWidth() + plot.getMinX();
    } else {
      return (1.0 - (value - visible.getMinY()) / visible.getHeight()) * plot.getHeight() + plot.getMinY();
    }
  }

  public final double fractionToPixel(final double fraction, final boolean x) {
    // A fraction outside 0..1 throws IllegalArgumentException. The result is a viewport coordinate
    // clamped to the viewport edges; for example, a width of 50 from 10 and a fraction of 0.4 give
    // 30.
    Preconditions.checkArgument(fraction >= 0.0 && fraction <= 1.0);
    final Rectangle2D v1 = getViewport();
    final double dim = x ? v1.getWidth() : v1.getHeight();
    final double dim0 = x ? v1.getMinX() : v1.getMinY();
    return Math.max(Math.min(dim * fraction + dim0, x ? v1.getMaxX() : v1.getMaxY()), dim0);
  }

  /**
   * Zoomed data units per plot pixel, which shrinks as the zoom narrows. Example: a zoomed height
   * of 20 over a 400 pixel plot gives 0.05.
   */
  public final double getYScale() {
    final Rectangle2D viewport = getZoomViewport();
    final Rectangle2D plot = getPlotArea();
    final double result = viewport.getHeight() / plot.getHeight();
    assert result > 0.0;
    return result;
  }

  public final double getXScale() {
    final Rectangle2D viewport = getZoomViewport();
    final Rectangle2D plot = getPlotArea();
    final double result = viewport.getWidth() / plot.getWidth();
    assert result > 0.0;
    return result;
  }

  /**
   * Fired at this view by the controller when a requested zoom fails isValidZoom; handlers
   * register for OVERZOOM_TYPE.
   */
  public static class OverzoomEvent extends Event {
    public static final EventType OVERZOOM_TYPE = new EventType("OVERZOOM");

    public OverzoomEvent(final Object source, final EventTarget target) {
      super(source, target, OVERZOOM_TYPE);
    }
  }
}
