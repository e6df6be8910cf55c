package bratenia.utils.undo;

/**
 * A unit of work that a document runs and records for undo: after it ran, copy() gives the edit
 * that reverses it (null when it cannot be undone), and a later edit may merge into it.
 */
public interface UndoableEdit extends Runnable
{
    boolean isCancelled();

    /** True when the run changed nothing, so that nothing is recorded. */
    boolean isNoOp();

    /** True when the edit is recorded for undo. */
    boolean isUndoable();

    /** The edit that reverses this one, or null. */
    UndoableEdit copy();

    /** Takes the later edit into this one; true when it did, so that it is not recorded apart. */
    boolean mergeWith(UndoableEdit later);

    String getUndoName();

    String getRedoName();
}
