/*
 * Builds the licence manager's menu actions and keeps its undo history. Edits reach record after
 * they run, and record pushes the reverse edit that task.copy() returns onto the undo stack. Undo
 * and redo pop an edit, run it, and push its copy onto the other stack. Each of the undo and redo
 * actions is enabled only while its stack holds an edit. New, close and a successful open clear
 * both stacks.
 */
package bratenia.ccma.licman;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

/** The licence manager's commands: new, open, close, save and exit, undo and redo of the licence's edits. */
public final class LicmanActions extends SidebarActions {
    private final LicmanModule module;
    /**
     * The most recent reverse edit is on top, since push and pop work at the head.
     */
    private final Deque<UndoableEdit> undoStack = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoStack = new ArrayDeque<>();

    public final MenuAction newAction;
    public final MenuAction openAction;
    public final MenuAction closeAction;
    public final MenuAction saveAction;
    public final MenuAction exitAction;
    public final MenuAction undoAction;
    public final MenuAction redoAction;

    LicmanActions(LicmanModule module) {
        super(module);
        this.module = module;
        newAction = action(LicmanResources.licmanNewActionName$, "/graphics/icons/common/24x24/new.png", "Shortcut+N", this::newLicense);
        openAction = action(LicmanResources.licmanOpenActionName$, "/graphics/icons/common/24x24/open.png", "Shortcut+O", this::open);
        // Close runs the same handler as New: it resets the licence data and the history.
        closeAction = action(LicmanResources.licmanCloseActionName$, "/graphics/icons/common/24x24/close.png", "Shortcut+W", this::newLicense);
        saveAction = action(LicmanResources.licmanSaveActionName$, "/graphics/icons/common/24x24/save.png", "Shortcut+S", this::save);
        exitAction = action(LicmanResources.licmanExitActionName$, "/graphics/icons/common/24x24/exit.png", null, this::exit);
        undoAction = action(CommonMessages.undoRedoUndoActionName$, "/graphics/icons/common/24x24/undo.png", CommonMessages.undoRedoUndoActionHotKey$, this::undo);
        redoAction = action(CommonMessages.undoRedoRedoActionName$, "/graphics/icons/common/24x24/redo.png", CommonMessages.undoRedoRedoActionHotKey$, this::redo);
        // Both stacks start empty, so undo and redo start disabled.
        updateUndoState();
    }

    private static MenuAction action(String text, String icon, String keys, Runnable handler) {
        // Keys may be null, as exit passes; the event is dropped and the handler runs without it.
        return MenuActionBuilder.builder().text(text).graphic(icon).accelerator(keys).actionHandler(e -> handler.run()).build();
    }

    /** Records an edit that ran, so that it can be undone. */
    void record(Runnable task) {
        // Only undoable AbstractTasks that changed something are kept, and a null copy means there
        // is nothing to reverse.
        if (task instanceof AbstractTask && ((AbstractTask) task).isUndoable() && !((AbstractTask) task).isNoOp()) {
            UndoableEdit reverse = ((AbstractTask) task).copy();
            if (reverse != null) {
                undoStack.push(reverse);
                // A new edit makes the undone branch unreachable, so the redo history is dropped.
                redoStack.clear();
                updateUndoState();
            }
        }
    }

    private void undo() { step(undoStack, redoStack); }

    private void redo() { step(redoStack, undoStack); }

    /**
     * Undo pops reverse R, runs it and pushes R.copy() onto the redo stack; redo does the same in
     * the other direction. An empty stack does nothing and leaves the action states unchanged.
     */
    private void step(Deque<UndoableEdit> from, Deque<UndoableEdit> to) {
        if (from.isEmpty())
            return;
        UndoableEdit edit = from.pop();
        edit.run();
        UndoableEdit reverse = edit.copy();
        if (reverse != null)
            to.push(reverse);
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

    /** Starts a new licence (also what closing the open one leaves). */
    private void newLicense() {
        // The data is reset and the history cleared together, so no undo step refers to the
        // discarded licence.
        module.getLicenseData().reset();
        clearHistory();
    }

    private void open() {
        FileChooserHelper chooser = new FileChooserHelper(module.getUserDirectories());
        chooser.getExtensionFilters().add(FileChooserHelper.cnxLicFilter);
        chooser.setSelectedFilter(FileChooserHelper.cnxLicFilter);
        Path file = chooser.chooseOpenFile(module.getStage());
        if (file != null) {
            // History is cleared only after a file was chosen; cancelling keeps the current
            // licence and its history.
            clearHistory();
            module.openDocument(new FileDocument(file));
        }
    }

    /** Writes the licence file (asking where the first time), noting the time it was saved. */
    private void save() {
        LicenseData data = module.getLicenseData();
        Path file = data.getFile() == null ? null : data.getFile().getPath();
        if (file == null) {
            // Suggests license.cnxlic the first time; cancelling the save dialog returns before
            // anything changes.
            FileChooserHelper chooser = new FileChooserHelper(module.getUserDirectories(), "license.cnxlic");
            chooser.getExtensionFilters().add(FileChooserHelper.cnxLicFilter);
            chooser.setSelectedFilter(FileChooserHelper.cnxLicFilter);
            file = chooser.chooseSaveFile(module.getStage());
            if (file == null)
                return;
        }
        // The save time is stamped on the data before createState(false) is called.
        data.setLastSaveDate(System.currentTimeMillis());
        // Try-with-resources closes the stream even when writing fails.
        try (OutputStream out = Files.newOutputStream(file)) {
            XmlWriter writer = XmlWriter.create(out);
            writer.startDocument();
            new LicenseConverter().write(writer, data.createState(false));
            writer.endDocument();
            writer.flush();
            // The file and clean state are recorded only after a write without exception. On
            // failure the data keeps its old file and dirty flag, and the error is logged and
            // shown.
            data.setFile(new DocumentFile(file, false));
            data.setDirty(false);
        } catch (Exception e) {
            Log.logWithCause("Cannot save the licence to " + file, e);
            MessageDialog.showOk(module.getStage(), LicmanResources.printf(LicmanResources.licmanSaveFailedText$, file),
                    LicmanResources.licmanSaveActionName$, MessageDialog.ERROR_ICON, true);
        }
    }

    private void exit() {
        // Hides the window before disposing of the module.
        module.getStage().hide();
        module.dispose();
    }
}
