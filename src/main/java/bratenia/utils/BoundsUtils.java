package bratenia.utils;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/** Rectangle arithmetic on JavaFX Rectangle2D. */
public final class BoundsUtils
{
    private BoundsUtils()
    {
    }

    /** No area: null, or a width or height of zero or less. */
    public static boolean isEmpty(final Rectangle2D r)
    {
        return r == null || !(r.getWidth() > 0.0) || !(r.getHeight() > 0.0);
    }

    public static boolean isDegenerate(final Rectangle2D r)
    {
        return isEmpty(r);
    }

    /** The area in both, or null when they do not meet. */
    public static Rectangle2D intersect(final Rectangle2D a, final Rectangle2D b)
    {
        if (a == null || b == null)
        {
            return null;
        }
        final double minX = Math.max(a.getMinX(), b.getMinX());
        final double minY = Math.max(a.getMinY(), b.getMinY());
        final double maxX = Math.min(a.getMaxX(), b.getMaxX());
        final double maxY = Math.min(a.getMaxY(), b.getMaxY());
        return maxX < minX || maxY < minY ? null : new Rectangle2D(minX, minY, maxX - minX, maxY - minY);
    }

    public static Rectangle2D intersection(final Rectangle2D a, final Rectangle2D b)
    {
        return intersect(a, b);
    }

    /** The smallest rectangle holding both; a null argument gives the other. */
    public static Rectangle2D union(final Rectangle2D a, final Rectangle2D b)
    {
        if (a == null || b == null)
        {
            return a == null ? b : a;
        }
        final double minX = Math.min(a.getMinX(), b.getMinX());
        final double minY = Math.min(a.getMinY(), b.getMinY());
        return new Rectangle2D(minX, minY, Math.max(a.getMaxX(), b.getMaxX()) - minX, Math.max(a.getMaxY(), b.getMaxY()) - minY);
    }

    /** The point moved to the nearest place inside the rectangle. */
    public static Point2D clamp(final Point2D p, final Rectangle2D r)
    {
        return new Point2D(Math.max(r.getMinX(), Math.min(r.getMaxX(), p.getX())),
                Math.max(r.getMinY(), Math.min(r.getMaxY(), p.getY())));
    }

    public static Rectangle2D toRectangle(final Bounds b)
    {
        return new Rectangle2D(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight());
    }
}
