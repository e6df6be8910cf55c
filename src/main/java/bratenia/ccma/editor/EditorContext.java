package bratenia.ccma.editor;

import bratenia.ccma.core.engine.events.DocumentListener;
import bratenia.ccma.core.module.graph.undo.UndoSupport;
import bratenia.ccma.editor.model.EditorModel;

/** What the spin-system editing actions need of the editor they run in: its model and a way to run an edit. */
public interface EditorContext
{
    EditorModel getModel();

    /** Runs the task, recording it for undo when it is undoable. */
    void execute(Runnable task);

    /** Where the editor's edits are pushed, to be run and recorded for undo. */
    UndoSupport getUndoSupport();

    /** Tells the listener when the editor shows another document (created, opened or closed). */
    void addDocumentListener(DocumentListener listener);

    void removeDocumentListener(DocumentListener listener);
}
