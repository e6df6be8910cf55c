/*
 * Lets the user pick a target file, then writes the active set's compounds into a pack there on a
 * background thread and reports the result in a dialog. Choosing no file cancels the task, and
 * nothing is written.
 */
package bratenia.ccma.libman.control.commands.debug;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.pack.PackFile;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Path;
import java.util.Set;

/**
 * Debug: writes the compounds of the active set into a pack file named after the set, with
 * scrambled buffer names as reference packs have them.
 */
public final class CreateRefPackCommand extends AbstractTask {
    private final LibmanTool context;

    public CreateRefPackCommand(LibmanTool context) {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        final CompoundSet set = context.getSelection().getActiveCompoundSet();
        // Proposes the set's name plus ".pack" and preselects the pack filter.
        final FileChooserHelper chooser = new FileChooserHelper(context.getUserDirectories(), set.getName() + ".pack");
        chooser.getExtensionFilters().add(FileChooserHelper.packFilter);
        chooser.setSelectedFilter(FileChooserHelper.packFilter);
        final Path target = chooser.chooseSaveFile(context.getStage());
        // A null path means the chooser was closed without a choice, so the task is marked
        // cancelled.
        setCancelled(target == null);
        if (target != null) {
            new NamedThread("libman-create-pack", () -> {
                // Loading and writing use CancelToken.NONE and Gauge.NULL_GAUGE, so they cannot be
                // stopped and show no progress.
                final Set<Compound> compounds = LibraryDatabase.getInstance().compoundsOf(set, CancelToken.NONE, Gauge.NULL_GAUGE);
                // ok is false when no compounds came back or the pack write failed.
                final boolean ok = compounds != null && PackFile.writePackFile(target, set.getName(), compounds,
                    compounds.size(), true, CancelToken.NONE, Gauge.NULL_GAUGE);
                // The count shown is the compound count on success and -1 on failure; for example,
                // 12 written compounds show 12.
                final String text = LibManResources.printf(LibManResources.debugCreatePackResult$, target.getFileName(),
                    ok ? compounds.size() : -1);
                // The thread only builds the text; the dialog is shown on the FX thread.
                FxThreads.runLater(() -> MessageDialog.showInfo(context.getStage(), text, LibManResources.debugMenuName$, true));
            }).start();
        }
    }
}
