package bratenia.utils.undo;

/** An undoable edit under the name the simulator's actions use. */
public interface Undoable extends UndoableEdit
{
}
