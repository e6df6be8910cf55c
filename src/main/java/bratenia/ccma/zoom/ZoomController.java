/*
 * Keeps a chart's zoom as a ZoomRange of fractions of the full view, with undo and redo stacks,
 * and moves the view there. Requests from zoomX, zoomY, zoomBy, zoomToAxisRange,
 * zoomToCoordinates, undo and redo all end in applyZoom. applyZoom checks the range with
 * isValidZoom, records it in history when the mode is not NONE, and hands it to AxisConfig with or
 * without animation. The current zoom lives in zoomState, which never holds null, and the view
 * binds its zoomed viewport to it. A document change resets to the full view and empties both
 * stacks.
 */
package bratenia.ccma.zoom;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.LinkedList;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Rectangle2D;

public final class ZoomController {
  private final GraphView chart;
  private final ZoomableView view;
  /**
   * Undo stack whose top is the zoom now shown. When it is empty, peekEntry supplies a FULL entry,
   * so undoing the last recorded zoom returns to the full view.
   */
  private ZoomHistory undoStack = new ZoomHistory();
  /**
   * Filled by undo and emptied by every new recorded zoom.
   */
  private ZoomHistory redoStack = new ZoomHistory();
  /**
   * Range in axis units that zoomToAxisRange converts to width fractions; a null from any setter
   * becomes Range.DEFAULT.
   */
  private Range axisRange = Range.DEFAULT;
  /**
   * Turns null into ZoomRange.FULL, so getZoom and isFullView can call methods on the value
   * without a null check. set casts its argument, so only a ZoomRange or null is accepted.
   */
  private final ReadOnlyObjectWrapper zoomState = new BoundsWrapper() {
    {
      setRange(ZoomRange.FULL);
    }

    public void setRange(final ZoomRange range) {
      super.set(range == null ? ZoomRange.FULL : range);
    }

    @Override
    public void set(final Object value) {
      setRange((ZoomRange) value);
    }
  };
  /**
   * True while a zoom animation runs; the view listens to it to swap cursors.
   */
  private final ReadOnlyBooleanWrapper animating = new ReadOnlyBooleanWrapper() {
    {
      set(false);
    }
  };
  private ChangeEvent listener;

  public ZoomController(final GraphView graph, final ZoomableView zoomable) {
    Preconditions.checkNotNull(zoomable);
    Preconditions.checkNotNull(graph);
    chart = graph;
    view = zoomable;
    // The listener stays registered until dispose, so each controller must be disposed when its
    // view goes away.
    attachListener();
  }

  public void dispose() {
    detachListener();
    clearHistory();
  }

  private void attachListener() {
    listener = new ChangeListener2() {
      @Override
      public void documentChanged(final DocumentState.DocumentFile file) {
        // Mode NONE keeps this reset out of history, and clearing afterwards drops zooms that
        // belonged to the previous document.
        applyZoom(ZoomRange.FULL, ZoomMode.NONE, false);
        clearHistory();
      }
    };
    chart.addChangeListener(listener);
  }

  private void detachListener() {
    chart.removeChangeListener(listener);
  }

  public ReadOnlyObjectProperty zoomStateProperty() {
    return zoomState.getReadOnlyProperty();
  }

  void setZoomState(final ZoomRange range) {
    zoomState.set(range);
  }

  /**
   * Returns true only when the view is moved. A null range becomes FULL and a null mode becomes
   * NONE. A range equal to the current one returns false, and an invalid one fires OverzoomEvent
   * and returns false.
   */
  public boolean applyZoom(final ZoomRange range, final ZoomMode mode, final boolean animate) {
    final ZoomRange r = range == null ? ZoomRange.FULL : range;
    final ZoomMode m = mode == null ? ZoomMode.NONE : mode;
    final boolean setHistory = m != ZoomMode.NONE;
    if (r.equals(getZoom())) {
      return false;
    } else if (isValidZoom(r)) {
      if (setHistory) {
        final HistoryEntry entry = new HistoryEntry(r, m);
        if (entry.getMode() == ZoomMode.SERIAL) {
          // Collapse serial zooms that follow each other within 1.5 seconds
          HistoryEntry prev = undoStack.peekEntry();
          // peekEntry returns a SINGLE entry on an empty stack, so the loop stops when the stack
          // runs out. Example: wheel steps at 0, 800 and 1900 ms leave only the last, since each
          // is within 1500 ms of the top it replaces.
          while (prev.getMode() == ZoomMode.SERIAL &&
                  entry.getTimestamp() - prev.getTimestamp() < 1500L) {
            undoStack.popEntry();
            prev = undoStack.peekEntry();
          }
        }
        // addEntry ignores a zoom equal to the top, and a new zoom makes the redo stack stale.
        undoStack.addEntry(entry);
        redoStack.clear();
      }

      // The preference is read on every call, so toggling animation affects the next zoom.
      final boolean animationEnabled = Preferences.getBoolean("platform.graphs.animation.enabled");
      if (animate && animationEnabled) {
        AxisConfig.animateZoom(view, r);
      } else {
        AxisConfig.setZoom(view, r);
      }
      return true;
    } else {
      // A rejected zoom notifies the view instead of throwing, and the caller sees only false.
      view.fireEvent(new ZoomableView.OverzoomEvent(this, view));
      return false;
    }
  }

  public ZoomRange getZoom() {
    return (ZoomRange) zoomStateProperty().get();
  }

  /**
   * Alias of getZoom; the property and flag getters that follow likewise just forward.
   */
  public ZoomRange getRange() {
    return getZoom();
  }

  public ReadOnlyObjectProperty zoomProperty() {
    return zoomStateProperty();
  }

  public ReadOnlyObjectProperty rangeProperty() {
    return zoomStateProperty();
  }

  public boolean isFullZoom() {
    return isFullView();
  }

  public boolean isZooming() {
    return isAnimating();
  }

  /** The current zoom in axis units, as {@link #getZoomCoordinates()}; restored by zoomToCoordinates. */
  public Object getSelection() {
    return getZoomCoordinates();
  }

  /**
   * Only empties history; the zoom shown stays as it is.
   */
  public void resetZoom() {
    clearHistory();
  }

  public void setRange(final Range range) {
    setAxisRange(range);
  }

  public boolean isFullView() {
    return getZoom().equals(ZoomRange.FULL);
  }

  /**
   * Moves the top entry to the redo stack and shows the entry beneath it, or the full view when
   * none remains. Mode NONE keeps applyZoom from recording this step a second time.
   */
  public void undo() {
    if (canUndo()) {
      final HistoryEntry h = undoStack.popEntry();
      redoStack.addEntry(h);
      if (!applyZoom(undoStack.peekEntry().getZoom(), ZoomMode.NONE, true)) {
        Log.log("Warning: couldn't undo last zoom in history!");
      }
    }
  }

  /**
   * Shows the most recently undone zoom again and puts it back on the undo stack, without
   * recording it through applyZoom.
   */
  public void redo() {
    if (canRedo()) {
      final HistoryEntry h = redoStack.popEntry();
      undoStack.addEntry(h);
      if (!applyZoom(h.getZoom(), ZoomMode.NONE, true)) {
        Log.log("Warning: couldn't redo last zoom in history!");
      }
    }
  }

  public void clearHistory() {
    undoStack.clear();
    redoStack.clear();
  }

  public void setAxisRange(final Range range) {
    this.axisRange = range == null ? Range.DEFAULT : range;
  }

  /** Same as {@link #setAxisRange}: the ppm range a zoom to the axis range shows. */
  public void setInitialRange(final Range range) {
    setAxisRange(range);
  }

  public void setDefaultRange(final Range range) {
    setAxisRange(range);
  }

  /**
   * Example: if the axis places axisRange low at 0.25 and high at 0.75 of the width, the zoom
   * becomes x 0.25..0.75 with y left whole. With no spectral axis it falls back to FULL.
   */
  public void zoomToAxisRange(final ZoomMode mode, final boolean animate) {
    ZoomRange setZoom = ZoomRange.FULL;
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    if (xaxis != null) {
      final double low = xaxis.fractionOfWidth(axisRange.getLow());
      final double high = xaxis.fractionOfWidth(axisRange.getHigh());
      setZoom = new ZoomRange(low, high, 0.0, 1.0);
    }
    applyZoom(setZoom, mode, animate);
  }

  /**
   * canZoomY runs computeYZoom once to test and applyZoom gets a second run, so both runs must see
   * the same state.
   */
  public void zoomY(final double dy, final ZoomMode mode, final boolean animate) {
    if (canZoomY(dy)) {
      applyZoom(computeYZoom(dy), mode, animate);
    }
  }

  /**
   * Builds the next vertical zoom from the current zoomed viewport, where dy is the fraction of
   * height to remove. Returns null when no change is possible: the ends would cross, the span
   * would be too small, or the result equals the current zoom.
   */
  private ZoomRange computeYZoom(final double dy) {
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    final ZoomRange current = getZoom();
    ZoomRange setZoom = null;
    assert xaxis != null;

    final Rectangle2D v2 = view.getZoomViewport();
    final double h = v2.getHeight();
    final double top = v2.getMinY();
    final double bot = top + h;
    double newtop;
    double newbot;

    boolean crossesAxis = top < 0.0 && bot > 0.0;
    if (crossesAxis) {
      assert bot > 0.0;
      assert top < 0.0;
      // Visible area straddles the data origin: split the step across both sides
      newtop = bot * dy / h;
      newbot = 1.0 - top * dy / h * -1.0;
    }
    else if (top > 0.0 ? current.getYStart() != 0.0 : current.getYEnd() == 1.0) {
      newtop = dy;
      newbot = 1.0;
    }
    else {
      newtop = 0.0;
      newbot = 1.0 - dy;
    }

    // A dy above 1 puts newtop past newbot in either one-sided case.
    if (newtop > newbot) {
      return null;
    }

    // The step is taken relative to the current zoom through zoomWithin, with x left at 0..1.
    setZoom = current.zoomWithin(0.0, 1.0, newtop, newbot);
    if (!isValidZoom(setZoom) || current.equals(setZoom)) {
      setZoom = null;
    }
    return setZoom;
  }

  public void zoomX(final double dx, final ZoomMode mode, final boolean animate) {
    if (canZoomX(dx)) {
      applyZoom(computeXZoom(dx), mode, animate);
    }
  }

  /**
   * Example: dx 0.2 gives x0 0.1 and xf 0.9, a tenth off each side. A dx over 1 crosses them and
   * yields null.
   */
  private ZoomRange computeXZoom(final double dx) {
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    final ZoomRange current = getZoom();
    ZoomRange setZoom = null;
    assert xaxis != null;

    final double halfx = dx / 2.0;

    final double x0 = halfx;
    final double xf = 1.0 - halfx;

    if (x0 > xf) {
      return null;
    }

    setZoom = current.zoomWithin(x0, xf, 0.0, 1.0);
    if (!isValidZoom(setZoom) || current.equals(setZoom)) {
      setZoom = null;
    }
    return setZoom;
  }

  /**
   * Shifts the zoom sideways by d. The full view has nothing to pan, so it is left as it is.
   */
  public void zoomBy(final double d, final ZoomMode mode, final boolean animate) {
    if (!isFullView()) {
      applyZoom(getZoom().translate(d, 0.0), mode, animate);
    }
  }

  /**
   * Returns true if there's a zoom to undo.
   *
   * @return boolean
   */
  public boolean canUndo() {
    return undoStack.size() > 0;
  }

  /**
   * Returns true if there's a zoom to redo.
   *
   * @return boolean
   */
  public boolean canRedo() {
    return redoStack.size() > 0;
  }

  /**
   * Check if candidate zoom is valid.
   *
   * @param z ZoomRange
   * @return boolean
   */
  public boolean isValidZoom(final ZoomRange z) {
    // Without a spectral axis only FULL passes. Example: a viewport 600 units wide needs an x span
    // of at least 0.005, and every zoom needs a y span of at least 0.00001.
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    boolean result = false;
    if (xaxis != null) {
      if (z != null) {
        if (z.getXSpan() >= minimumXZoom() && z.getYSpan() >= minimumYZoom()) {
          result = true;
        }
      }
    }
    return result || ZoomRange.FULL.equals(z);
  }

  /**
   * Query whether the Y axis can still be squeezed.
   *
   * @param dy double
   * @return boolean
   */
  public boolean canZoomY(final double dy) {
    return computeYZoom(dy) != null;
  }

  /**
   * Query whether further X-axis zooming is still possible.
   *
   * @param dx double
   * @return boolean
   */
  public boolean canZoomX(final double dx) {
    return computeXZoom(dx) != null;
  }


  /**
   * Return an estimate of the minimum x axis range (last-first)
   * ZoomRange for this viewport.
   *
   * @return double
   */
  public double minimumXZoom() {
    // Three viewport units across, expressed as a fraction of the viewport width; the width must
    // be positive.
    final double result = 3.0 / view.getViewport().getWidth();
    assert result > 0.0;
    return result;
  }

  /**
   * Return the minimum permissible y-axis ZoomRange for viewport.
   *
   * @return double
   */
  public double minimumYZoom() {
    return 0.00001;
  }

  /**
   * Zooms this view to the passed in coordinates. Note that this
   * will always bring the view in alignment with the backing plot,
   * so that the zoom will be relative to the data dimensions of the plot.
   *
   * @param zoomCoord ZoomRange.FULL or a Double[] (ppm1, ppm2, dpy1, dpy2).
   * @param mode history mode of the zoom
   * @param animate whether to animate the zoom
   */
  public void zoomToCoordinates(final Object zoomCoord, final ZoomMode mode, final boolean animate) {
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    ZoomRange setZoom;

    // FULL is matched by identity. Any other value must be a Double[] of four, or the cast or the
    // indexing throws.
    if (zoomCoord == ZoomRange.FULL || xaxis == null) {
      setZoom = ZoomRange.FULL;
    } else {
      final Double[] coords = (Double[]) zoomCoord;
      final double ppmX1 = coords[0], ppmX2 = coords[1], dpyY1 = coords[2], dpyY2 = coords[3];

      // ppmX2 gives the start fraction and ppmX1 the end, matching the order getZoomCoordinates
      // writes them.
      final double ptsX2 = xaxis.convertAxisUnit(Unit.PPM, Unit.PTS, ppmX2);
      final double ptsX1 = xaxis.convertAxisUnit(Unit.PPM, Unit.PTS, ppmX1);
      final double ptsY1 = xaxis.convertSizeUnit(YScale.SI, YScale.PTS, dpyY1);
      final double ptsY2 = xaxis.convertSizeUnit(YScale.SI, YScale.PTS, dpyY2);

      final Rectangle2D viewport = view.getViewport();
      final double x0 = (ptsX2 - viewport.getMinX()) / viewport.getWidth();
      final double xf = (ptsX1 - viewport.getMinX()) / viewport.getWidth();
      // The form 1 + (minY - y)/height measures y from the maxY edge, as computeBounds does.
      // Example: minY -100, height 100 and y -25 give 0.25.
      final double y0 = 1.0 + (viewport.getMinY() - ptsY2) / viewport.getHeight();
      final double yf = 1.0 + (viewport.getMinY() - ptsY1) / viewport.getHeight();

      // Coordinates outside the viewport are clamped to its edges. A range that collapses to a
      // single value after clamping becomes FULL.
      final Range r = new Range(0.0, 1.0);
      final double xx0 = r.clamp(x0);
      final double xxf = r.clamp(xf);
      final double yy0 = r.clamp(y0);
      final double yyf = r.clamp(yf);

      if (xx0 == xxf || yy0 == yyf) {
        setZoom = ZoomRange.FULL;
      } else {
        setZoom = new ZoomRange(xx0, xxf, yy0, yyf);
      }
    }

    applyZoom(setZoom, mode, animate);
  }

  /**
   * Inverse of zoomToCoordinates. Returns ZoomRange.FULL itself when there is no axis or no zoom.
   * Otherwise it returns a Double[] holding the ppm of the x end, then the x start, then the two y
   * values in SI, ready to pass back.
   */
  public Object getZoomCoordinates() {
    final SpectralAxis xaxis = chart.getGraphModelProvider().getSpectralAxis();
    ZoomRange zoom = ZoomRange.FULL;
    Object coords = zoom;
    if (xaxis != null) {
      zoom = getZoom();
      if (!ZoomRange.FULL.equals(zoom)) {
        final Rectangle2D viewport = view.getViewport();
        final double x1 = viewport.getMinX() + viewport.getWidth() * zoom.getXStart();
        final double x2 = viewport.getMinX() + viewport.getWidth() * zoom.getXEnd();
        final double y1 = viewport.getMinY() + viewport.getHeight() * (1.0 - zoom.getYEnd());
        final double y2 = viewport.getMinY() + viewport.getHeight() * (1.0 - zoom.getYStart());

        final double ppmX1 = xaxis.convertAxisUnit(Unit.PTS, Unit.PPM, x2);
        final double ppmX2 = xaxis.convertAxisUnit(Unit.PTS, Unit.PPM, x1);
        final double dpyY1 = xaxis.convertSizeUnit(YScale.PTS, YScale.SI, y1);
        final double dpyY2 = xaxis.convertSizeUnit(YScale.PTS, YScale.SI, y2);
        coords = new Double[] { ppmX1, ppmX2, dpyY1, dpyY2 };
      }
    }
    return coords;
  }

  public ReadOnlyBooleanProperty animatingProperty() {
    return animating.getReadOnlyProperty();
  }

  public boolean isAnimating() {
    return animating.get();
  }

  /**
   * Package-private setter; outside the package the flag can only be read through
   * animatingProperty.
   */
  void setAnimating(final boolean value) {
    animating.setValue(value);
  }

  /**
   * SINGLE and SERIAL are recorded in history, and SERIAL entries close in time merge into one.
   * NONE skips history.
   */
  public enum ZoomMode {
    SINGLE,
    SERIAL,
    NONE;
  }

  /**
   * The timestamp is taken at construction in milliseconds and feeds the 1500 ms serial merge.
   */
  private static class HistoryEntry {
    private final ZoomRange zoom;
    private final ZoomMode mode;
    private final long timestamp;

    public HistoryEntry(final ZoomRange zoom, final ZoomMode mode) {
      Preconditions.checkNotNull(mode);
      Preconditions.checkNotNull(zoom);
      this.zoom = zoom;
      this.mode = mode;
      this.timestamp = System.currentTimeMillis();
    }

    public ZoomRange getZoom() {
      return zoom;
    }

    public ZoomMode getMode() {
      return mode;
    }

    public long getTimestamp() {
      return timestamp;
    }
  }

  /**
   * Bounded stack of at most 20 entries. The overridden LinkedList end methods route through
   * addEntry, popEntry and peekEntry, so list calls also keep the cap, skip duplicates and give a
   * FULL entry when empty.
   */
  private static class ZoomHistory extends LinkedList {
    private static final int MAX_SIZE = 20;

    @Override
    public void addLast(final Object o) {
      addEntry((HistoryEntry) o);
    }

    @Override
    public Object removeLast() {
      return popEntry();
    }

    @Override
    public Object getLast() {
      return peekEntry();
    }

    public void addEntry(final HistoryEntry entry) {
      // At the cap the oldest entry is dropped before the duplicate check.
      if (size() >= MAX_SIZE) {
        removeFirst();
      }
      // A zoom equal to the top is not pushed again, so repeated identical requests leave one
      // entry.
      if (size() == 0 || !peekEntry().getZoom().equals(entry.getZoom())) {
        super.addLast(entry);
      }
    }

    public HistoryEntry peekEntry() {
      if (size() == 0) {
        // A fresh SINGLE FULL entry that is never stored. It lets undo fall back to the full view
        // and ends the serial-merge loop.
        return new HistoryEntry(ZoomRange.FULL, ZoomMode.SINGLE);
      }
      return (HistoryEntry) super.getLast();
    }

    public HistoryEntry popEntry() {
      if (size() == 0) {
        return new HistoryEntry(ZoomRange.FULL, ZoomMode.SINGLE);
      }
      return (HistoryEntry) super.removeLast();
    }
  }
}
