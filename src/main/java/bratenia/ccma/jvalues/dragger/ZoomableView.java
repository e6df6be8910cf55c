package bratenia.ccma.jvalues.dragger;

import javafx.geometry.Point2D;

/**
 * A graph view that converts between full (whole-spectrum) and visible (zoomed) pixel
 * coordinates, as the simulator's spectrum view does.
 */
public interface ZoomableView
{
    Point2D toVisiblePoint(Point2D full);

    /** @return the visible coordinate of a full x (horizontal) or y */
    double toVisible(double full, boolean horizontal);

    /** @return the full coordinate of a visible x (horizontal) or y */
    double toFull(double visible, boolean horizontal);
}
