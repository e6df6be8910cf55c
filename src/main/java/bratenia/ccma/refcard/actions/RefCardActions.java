/*
 * Builds the reference card editor's menu actions and keeps the card's undo history in two stacks.
 * Edits enter through perform, which runs each one and pushes the copy it returns onto the undo
 * stack. Undo and redo each pop one stack, run the edit and push its copy onto the other. New,
 * open and close first go through saveFirst, so a modified card is offered for saving, and both
 * new and a finished load clear the history. Save and save as are enabled only while the model
 * does not prohibit saving, which a subscribed listener tracks until dispose removes it.
 */
package bratenia.ccma.refcard.actions;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentState.DocumentEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.metacompound.io.MetaCompoundBinding;
import bratenia.ccma.refcard.Messages;
import bratenia.ccma.refcard.RefCardEditor;
import bratenia.ccma.refcard.actions.edits.load.LoadDocumentTask;
import bratenia.ccma.refeditor.model.CompoundRecord;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

/**
 * The reference card editor's commands: new, open, save, save as, preferences and close of a card,
 * and undo and redo of its edits, beside the help actions of every module.
 */
public final class RefCardActions extends ViewRenderer {
    private final RefCardEditor editor;
    /**
     * Both stacks hold edits waiting to run: undo runs the top of undoStack, and redo runs the top
     * of redoStack.
     */
    private final Deque<UndoableEdit> undoStack = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoStack = new ArrayDeque<>();
    /**
     * Kept in a field so that dispose can unsubscribe the same listener instance.
     */
    private final StateListener saveLockListener = event -> updateSaveState();

    public final MenuAction newAction;
    public final MenuAction openAction;
    public final MenuAction saveAction;
    public final MenuAction saveAsAction;
    public final MenuAction preferencesAction;
    public final MenuAction closeAction;
    public final MenuAction undoAction;
    public final MenuAction redoAction;

    public RefCardActions(RefCardEditor editor) {
        super(editor);
        this.editor = editor;
        newAction = action(Messages.actionsNewActionName$, "/graphics/icons/common/24x24/new.png", "Shortcut+N", this::newCard);
        openAction = action(Messages.actionsOpenActionName$, "/graphics/icons/common/24x24/open.png", "Shortcut+O", this::open);
        saveAction = action(Messages.actionsSaveActionName$, "/graphics/icons/common/24x24/save.png", "Shortcut+S", () -> save(false));
        saveAsAction = action(Messages.actionsSaveAsActionName$, "/graphics/icons/common/24x24/save.as.png", "Shortcut+Shift+S", () -> save(true));
        // Preferences has no icon or shortcut, and the helper skips both when given null.
        preferencesAction = action(Messages.actionsPreferencesActionName$, null, null,
            () -> ActivationDialogs.getInstance().getModuleNames().preferences.execute());
        closeAction = action(Messages.actionsCloseActionName$, "/graphics/icons/common/24x24/close.png", "Shortcut+W", editor::requestClose);
        undoAction = action(CommonMessages.undoRedoUndoActionName$, "/graphics/icons/common/24x24/undo.png", CommonMessages.undoRedoUndoActionHotKey$, () -> step(undoStack, redoStack));
        redoAction = action(CommonMessages.undoRedoRedoActionName$, "/graphics/icons/common/24x24/redo.png", CommonMessages.undoRedoRedoActionHotKey$, () -> step(redoStack, undoStack));
        // Both stacks start empty, so undo and redo begin disabled.
        updateUndoState();
        // The listener re-reads the prohibition on each save-prohibited event, and the direct call
        // below sets the initial state.
        editor.getModel().subscribe(saveLockListener, DocumentEvent.DOCUMENT_SAVE_PROHIBITED);
        updateSaveState();
    }

    /** The edit pane prohibits saving while a required field is missing or invalid. */
    private void updateSaveState() {
        saveAction.setEnabled(!editor.getModel().isSaveProhibited());
        saveAsAction.setEnabled(!editor.getModel().isSaveProhibited());
    }

    private static MenuAction action(String text, String icon, String keys, Runnable handler) {
        // The handler ignores the action event and only runs the given task.
        final MenuActionBuilder builder = MenuActionBuilder.builder().text(text).actionHandler(e -> handler.run());
        if (icon != null) {
            builder.graphic(icon);
        }
        if (keys != null) {
            builder.accelerator(keys);
        }
        return builder.build();
    }

    /** Runs an edit of the card and keeps it for undo. */
    public void perform(UndoableEdit edit) {
        edit.run();
        // Only an undoable task that actually changed something is kept; other edits still run but
        // leave the history and the dirty flag untouched.
        if (edit instanceof AbstractTask && ((AbstractTask) edit).isUndoable() && !((AbstractTask) edit).isNoOp()) {
            final UndoableEdit reverse = edit.copy();
            if (reverse != null) {
                undoStack.push(reverse);
                // A new edit discards the redo history, because the redo edits were recorded
                // against the state before it.
                redoStack.clear();
                editor.getModel().setDirty(true);
                updateUndoState();
            }
        }
    }

    private void step(Deque<UndoableEdit> from, Deque<UndoableEdit> to) {
        if (from.isEmpty()) {
            return;
        }
        // Undo, for example, pops the top edit, runs it and pushes the copy it returns onto
        // redoStack, where redo can run it back.
        final UndoableEdit edit = from.pop();
        edit.run();
        final UndoableEdit reverse = edit.copy();
        if (reverse != null) {
            to.push(reverse);
        }
        // The card is marked modified after every undo or redo, even one that returns it to its
        // saved state.
        editor.getModel().setDirty(true);
        updateUndoState();
    }

    private void updateUndoState() {
        undoAction.setEnabled(!undoStack.isEmpty());
        redoAction.setEnabled(!redoStack.isEmpty());
    }

    private void clearHistory() {
        undoStack.clear();
        redoStack.clear();
        updateUndoState();
    }

    private void newCard() {
        if (!saveFirst()) {
            return;
        }
        // Resetting, detaching the file and clearing dirty together leave an empty card that
        // counts as unmodified and has no file to save to.
        editor.getModel().reset();
        editor.getModel().setFile(null);
        editor.getModel().setDirty(false);
        clearHistory();
    }

    private FileChooserHelper chooser(String fileName) {
        final FileChooserHelper chooser = fileName == null
            ? new FileChooserHelper(editor.getUserDirectories())
            : new FileChooserHelper(editor.getUserDirectories(), fileName);
        // The filter is added and preselected, so the dialogs offer card files by default.
        chooser.getExtensionFilters().add(FileChooserHelper.xmcFilter);
        chooser.setSelectedFilter(FileChooserHelper.xmcFilter);
        return chooser;
    }

    private void open() {
        // A cancelled save question skips the file dialog entirely.
        final Path file = saveFirst() ? chooser(null).chooseOpenFile(editor.getStage()) : null;
        if (file != null) {
            final LoadDocumentTask load = new LoadDocumentTask(editor, file);
            editor.execute(load);
            // History is cleared only after the load has run and was not cancelled, so a cancelled
            // open keeps the current undo history.
            editor.whenReady(() -> {
                if (!load.isCancelled()) {
                    clearHistory();
                }
            });
        }
    }

    /** Writes the card, asking where when it has no file yet, is read-only, or for save as. */
    private void save(boolean saveAs) {
        final CompoundRecord record = editor.getModel();
        final DocumentFile current = record.getFile();
        Path file = current == null || current.isReadOnly() || saveAs ? null : current.getPath();
        if (file == null) {
            // The suggested name is the common name plus .xmc, so Caffeine gives Caffeine.xmc, or
            // refcard.xmc when the name is empty.
            final String name = record.getCommonName().isEmpty() ? "refcard.xmc" : record.getCommonName() + ".xmc";
            file = chooser(name).chooseSaveFile(editor.getStage());
            if (file == null) {
                return;
            }
        }
        // A final copy of the path, because the lambda below cannot capture the reassigned local.
        final Path target = file;
        try (OutputStream out = Files.newOutputStream(file); XmlWriter writer = XmlWriter.create(out)) {
            // the structure image's path is made relative to the card off the FX thread, as the file helpers require
            new MetaCompoundBinding().write(writer, CompletableFuture.supplyAsync(() -> record.toCompound(target)).join());
        } catch (Exception e) {
            Log.logWithCause("Could not save reference card " + file, e);
            MessageDialog.showOk(editor.getStage(), Messages.printf(Messages.actionsWriteErrorMsg$, file),
                editor.getStage().getTitle(), MessageDialog.ERROR_ICON, true);
            return;
        }
        // The card takes the chosen file as writable and turns clean only after a successful
        // write; on failure both stay as they were.
        record.setFile(new DocumentFile(file, false));
        record.setDirty(false);
    }

    /** Closes the card: a modified one is first offered for saving; cancelling that question, or the save, keeps it open. */
    public AbstractTask createCloseCommand() {
        return new AbstractTask(false, false) {
            @Override
            public void run() {
                super.run();
                setCancelled(!saveFirst());
            }
        };
    }

    /** A modified card is first offered for saving; false when the user cancels that question, or the save fails. */
    private boolean saveFirst() {
        // An unmodified card passes straight through. Otherwise success is judged by the dirty
        // flag after saving, since save reports nothing itself.
        return !editor.getModel().isDirty() || DocumentCloseCommand.offerSave(editor.getStage(), () -> {
            // Runs save on the FX thread and waits, so the dirty flag is read only after the save
            // has finished.
            FxThreads.runAndWait(() -> save(false));
            return !editor.getModel().isDirty();
        });
    }

    @Override
    public void dispose() {
        // Unsubscribes first, so the disposed actions get no further save-state updates.
        editor.getModel().unsubscribe(saveLockListener);
        clearHistory();
        super.dispose();
    }
}
