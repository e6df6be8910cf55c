package bratenia.ccma.zoom;

/**
 * An immutable zoom state: the visible part of a graph as fractions (0 to 1) of its full extent on
 * the x and y axes.
 */
public final class ZoomRange {
  public static final ZoomRange FULL = new ZoomRange(0.0, 1.0, 0.0, 1.0);
  public static final ZoomRange DEFAULT = FULL;

  private final double x0, x1, y0, y1;

  public ZoomRange(final double x0, final double x1, final double y0, final double y1) {
    this.x0 = Math.min(x0, x1);
    this.x1 = Math.max(x0, x1);
    this.y0 = Math.min(y0, y1);
    this.y1 = Math.max(y0, y1);
  }

  public double getX0() { return x0; }
  public double getX1() { return x1; }
  public double getY0() { return y0; }
  public double getY1() { return y1; }
  public double getXStart() { return x0; }
  public double getXEnd() { return x1; }
  public double getYStart() { return y0; }
  public double getYEnd() { return y1; }
  public double getStartX() { return x0; }
  public double getEndX() { return x1; }
  public double getStartY() { return y0; }
  public double getEndY() { return y1; }
  public double getMinX() { return x0; }
  public double getMaxX() { return x1; }
  public double getMinY() { return y0; }
  public double getMaxY() { return y1; }
  public double getStart() { return x0; }
  public double getEnd() { return x1; }
  public double getXSpan() { return x1 - x0; }
  public double getYSpan() { return y1 - y0; }
  public double getWidth() { return x1 - x0; }
  public double getHeight() { return y1 - y0; }
  public double getCenterX() { return (x0 + x1) / 2.0; }
  public double getCenterY() { return (y0 + y1) / 2.0; }

  /** True unless this range shows the full extent. */
  public boolean isZoomed() {
    return !equals(FULL);
  }

  /**
   * The range whose bounds are given as fractions of this range, kept inside the full extent; e.g.
   * x 0.25 to 0.75 of a range 0.2 to 0.6 gives 0.3 to 0.5.
   */
  public ZoomRange relativeRange(final double rx0, final double rx1, final double ry0, final double ry1) {
    final double w = getWidth(), h = getHeight();
    return new ZoomRange(clamp(x0 + rx0 * w), clamp(x0 + rx1 * w), clamp(y0 + ry0 * h), clamp(y0 + ry1 * h));
  }

  public ZoomRange subRange(final double rx0, final double rx1, final double ry0, final double ry1) {
    return relativeRange(rx0, rx1, ry0, ry1);
  }

  public ZoomRange zoomWithin(final double rx0, final double rx1, final double ry0, final double ry1) {
    return relativeRange(rx0, rx1, ry0, ry1);
  }

  /** The same size moved to the given centre, shifted back inside the full extent where needed. */
  public ZoomRange withCenter(final double cx, final double cy) {
    final double w = getWidth(), h = getHeight();
    final double nx0 = Math.max(0.0, Math.min(1.0 - w, cx - w / 2.0));
    final double ny0 = Math.max(0.0, Math.min(1.0 - h, cy - h / 2.0));
    return new ZoomRange(nx0, nx0 + w, ny0, ny0 + h);
  }

  /** Moves the range by the given fractions of its own width and height. */
  public ZoomRange translate(final double dx, final double dy) {
    return withCenter(getCenterX() + dx * getWidth(), getCenterY() + dy * getHeight());
  }

  private static double clamp(final double v) {
    return Math.max(0.0, Math.min(1.0, v));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ZoomRange)) {
      return false;
    }
    final ZoomRange z = (ZoomRange) o;
    // Bounds that differ only in the last digits (a round trip through the overview's pixels) are
    // the same zoom, so the controller records it once.
    return near(x0, z.x0) && near(x1, z.x1) && near(y0, z.y0) && near(y1, z.y1);
  }

  private static boolean near(final double a, final double b) {
    return Math.abs(a - b) <= 1e-9;
  }

  /** Constant, as ranges equal within the tolerance may differ in every digit they hash. */
  @Override
  public int hashCode() {
    return ZoomRange.class.hashCode();
  }

  @Override
  public String toString() {
    return "ZoomRange[x " + x0 + " to " + x1 + ", y " + y0 + " to " + y1 + "]";
  }
}
