package bratenia.ccma.processor;

import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The Processor's undo manager. Edits of the processing tools run in the Processor's task queue;
 * the reverse of each one that changed something is kept for undo (a command's result command
 * when it produced one, else its copy), and undoing runs it and keeps its own reverse for redo.
 * The edits kept belong to the spectrum they were made on and are dropped when another is shown.
 */
public final class EditManager {

    private final ProcessorController host;
    /** The reverses of the edits done, and of those undone; the last first. */
    private final Deque<UndoableEdit> undoStack = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoStack = new ArrayDeque<>();
    private final State state = new State();
    /** The spectrum the kept edits were made on. */
    private Object document;

    EditManager(final ProcessorController host) {
        this.host = Preconditions.checkNotNull(host);
    }

    /** Runs the edit after the queued tasks and keeps its reverse; a new edit drops the redo list. */
    public void addEdit(final UndoableEdit edit) {
        Preconditions.checkNotNull(edit);
        host.enqueue(edit);
        host.execute(() -> {
            synchronized (this) {
                checkDocument();
                final UndoableEdit last = undoStack.peekFirst();
                // a later step of the same gesture is taken into the last edit, which already reverses it
                if (isRecorded(edit) && (last != null && last.mergeWith(edit) || record(edit, undoStack)))
                    redoStack.clear();
            }
            refreshActions();
        });
    }

    /** Runs the task after the edits already queued, without keeping it for undo. */
    public void submit(final Runnable task) {
        host.execute(task);
    }

    /** Runs the reverse of the last edit kept; nothing when there is none. */
    public void undo() {
        step(undoStack, redoStack);
    }

    /** Runs again the last edit undone; nothing when there is none. */
    public void redo() {
        step(redoStack, undoStack);
    }

    public synchronized boolean canUndo() {
        checkDocument();
        return !undoStack.isEmpty();
    }

    public synchronized boolean canRedo() {
        checkDocument();
        return !redoStack.isEmpty();
    }

    /** The lists of edits kept, which a tool saves when installed and puts back when taken down. */
    public State getState() {
        return state;
    }

    /** Saves and puts back the lists of edits kept. */
    public final class State {
        public Object snapshot() {
            synchronized (EditManager.this) {
                checkDocument();
                return new Object[] { new ArrayDeque<>(undoStack), new ArrayDeque<>(redoStack), document };
            }
        }

        @SuppressWarnings("unchecked")
        public void restore(final Object snapshot) {
            final Object[] saved = (Object[]) snapshot;
            synchronized (EditManager.this) {
                undoStack.clear();
                undoStack.addAll((Deque<UndoableEdit>) saved[0]);
                redoStack.clear();
                redoStack.addAll((Deque<UndoableEdit>) saved[1]);
                document = saved[2];
                checkDocument();
            }
            refreshActions();
        }
    }

    private void step(final Deque<UndoableEdit> from, final Deque<UndoableEdit> to) {
        final UndoableEdit reverse;
        synchronized (this) {
            checkDocument();
            reverse = from.pollFirst();
        }
        if (reverse == null)
            return;
        host.enqueue(reverse);
        host.execute(() -> {
            synchronized (this) {
                if (isRecorded(reverse))
                    record(reverse, to);
            }
            refreshActions();
        });
    }

    private static boolean isRecorded(final UndoableEdit edit) {
        return !edit.isCancelled() && !edit.isNoOp() && edit.isUndoable();
    }

    /** Keeps the reverse of an edit that ran; true when there was one. */
    private static boolean record(final UndoableEdit edit, final Deque<UndoableEdit> stack) {
        final UndoableEdit result = edit instanceof AbstractTask ? ((AbstractTask) edit).getResultCommand() : null;
        final UndoableEdit reverse = result != null ? result : edit.copy();
        if (reverse == null)
            return false;
        stack.addFirst(reverse);
        return true;
    }

    /** Drops the edits kept when the spectrum shown is not the one they were made on. */
    private void checkDocument() {
        final Object shown = host.getProcessorSettings() == null ? null : host.getProcessorSettings().getShownSpectrum();
        if (shown != document) {
            document = shown;
            undoStack.clear();
            redoStack.clear();
        }
    }

    private void refreshActions() {
        final ProcessorMenu menu = host.getMenu();
        if (menu != null)
            FxThreads.runOnFxThread(menu::updateState);
    }
}
