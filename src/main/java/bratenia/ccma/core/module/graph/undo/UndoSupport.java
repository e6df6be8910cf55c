package bratenia.ccma.core.module.graph.undo;

import bratenia.utils.undo.UndoableEdit;

/** Where a module's edits go: pushing one runs it in the module, recorded for undo when it is undoable. */
public interface UndoSupport
{
    void push(UndoableEdit edit);

    /** Runs the reverse of the last recorded edit; nothing when there is none. */
    void undo();

    /** Runs again the last undone edit; nothing when there is none. */
    void redo();

    boolean canUndo();

    boolean canRedo();

    /** Stops watching the module. */
    void dispose();
}
