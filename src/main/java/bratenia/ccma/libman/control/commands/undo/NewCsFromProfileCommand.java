package bratenia.ccma.libman.control.commands.undo;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.dialogs.NewCsFromProfileDialog;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

/**
 * New set from profile: asks for profiled .cnx files (or takes dropped ones) and a name, and adds
 * a list set of the compounds they were profiled with. Undo removes the set, redo adds it again.
 */
public final class NewCsFromProfileCommand extends AbstractTask {
    private static final String SOURCE = "libman.undoable.change";
    private final LibmanTool context;
    private final Path[] files;
    private CompoundSet set;

    public NewCsFromProfileCommand(LibmanTool context) {
        this(context, new Path[0]);
    }

    public NewCsFromProfileCommand(LibmanTool context, Path[] files) {
        this(context, files, null, false);
    }

    private NewCsFromProfileCommand(LibmanTool context, Path[] files, CompoundSet set, boolean undoing) {
        super(false, true, undoing);
        this.context = Preconditions.checkNotNull(context);
        this.files = files.clone();
        this.set = set;
        setUndoName(LibManResources.newCSUndoMenuName$);
        setRedoName(LibManResources.newCSRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        // the dialog shows from the module's task thread, as the smart set dialog does; the library changes on the FX thread
        final SetLibrary library = LibraryDatabase.getSetLibrary();
        if (set == null) {
            final NewCsFromProfileDialog dialog = new NewCsFromProfileDialog(context,
                files.length == 0 ? Collections.emptyList() : Arrays.asList(files));
            dialog.showDialog();
            final ListCompoundSet chosen = (ListCompoundSet) dialog.getResult();
            setCancelled(chosen == null);
            if (chosen != null) {
                FxThreads.runAndWait(() -> {
                    set = library.addSetWithUniqueName(chosen, true, SOURCE);
                    context.getSelection().setActiveCompoundSet(set);
                });
            }
        } else if (isUndoing()) {
            FxThreads.runAndWait(() -> library.removeSetNamed(set, SOURCE));
        } else {
            FxThreads.runAndWait(() -> library.addSetWithUniqueName(set, false, SOURCE));
        }
    }

    @Override
    public UndoableEdit copy() {
        return set == null ? null : new NewCsFromProfileCommand(context, files, set, !isUndoing());
    }
}
