package bratenia.ccma.core.module.graph.undo;

import bratenia.utils.undo.UndoableEdit;

/** Where a module's edits go: pushing one runs it in the module, recorded for undo when it is undoable. */
public interface UndoSupport
{
    void push(UndoableEdit edit);

    /** Stops watching the module. */
    void dispose();
}
