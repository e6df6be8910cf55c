package bratenia.ccma.chart.input;

import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.task.AbstractTask;

import javafx.geometry.Point2D;

/**
 * An undoable edit made by dragging in a graph. Drag points are in graph units: x in spectrum
 * points, y in intensity. The helpers turn a drag into the change it asks for.
 */
public abstract class UndoableCommand extends AbstractTask
{
    protected UndoableCommand(final boolean fxThread, final boolean undoable, final boolean undoing)
    {
        super(fxThread, undoable, undoing);
    }

    /** The horizontal distance dragged, in points: how far the drag moved to the right. */
    protected static double horizontalDelta(final Point2D start, final Point2D end)
    {
        return end.getX() - start.getX();
    }

    /**
     * How far a width handle was dragged outwards, in points: to the left for the left handle,
     * to the right for the right one. Dragging inwards gives a negative value.
     */
    protected static double stretchDelta(final Point2D start, final Point2D end, final boolean left)
    {
        return left ? start.getX() - end.getX() : end.getX() - start.getX();
    }

    /**
     * The factor that moves the top of the shape by the vertical drag: the shape's height after the
     * drag over its height now, never negative.
     */
    protected static double computeScale(final CompoundSelectionShape shape, final Point2D start, final Point2D end)
    {
        final double height = shape.getPosition();
        return height <= 0.0 ? 0.0 : Math.max(0.0, height + end.getY() - start.getY()) / height;
    }

    /**
     * The factor that brings the top of the shape to the height the drag ended at, for a shape
     * whose own height gives nothing to scale from; never negative.
     */
    protected static double computeScaleToEndHeight(final CompoundSelectionShape shape, final Point2D start, final Point2D end)
    {
        final double height = shape.getPosition();
        return height <= 0.0 ? 0.0 : Math.max(0.0, end.getY()) / height;
    }
}
