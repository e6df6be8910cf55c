package bratenia.ccma.core.engine.fit.edit;

import bratenia.utils.undo.AbstractUndoable;

import javafx.geometry.Point2D;

/**
 * An undoable edit made with the pointer, such as dragging lines on the graph: consecutive steps
 * of one drag merge into one undo entry.
 */
public abstract class PointerEditAction extends AbstractUndoable
{
    protected PointerEditAction(final boolean fxThread, final boolean undoable, final boolean undo)
    {
        super(fxThread, undoable, undo);
    }

    /** @return how far the pointer moved across, in the units of the points (to minus from) */
    protected static double getShift(final Point2D from, final Point2D to)
    {
        return to.getX() - from.getX();
    }

    /** @return how far the pointer moved up or down, in the units of the points (to minus from) */
    protected static double getLift(final Point2D from, final Point2D to)
    {
        return to.getY() - from.getY();
    }
}
