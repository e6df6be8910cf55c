/*
 * Exports a set of library compounds into one pack file. run first asks for the target on the FX
 * thread and waits for the answer; a cancelled chooser or a refused overwrite cancels the task. It
 * then loads each compound that the library database holds under a progress dialog the user can
 * stop, writes the loaded ones with PackFile, and posts either a summary or a failure message back
 * to the FX thread.
 */
package bratenia.ccma.refcomps.update;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.messages.CompFiles;
import bratenia.ccma.pack.PackFile;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Export compounds as a pack: asks for the pack file, reads the compounds from the library and
 * writes them into one pack named after the set they came from, then tells how many went in.
 */
public final class ExportPrepareCommand extends AbstractTask {
    private final LibmanTool context;
    private final Set<Compound> compounds;
    private final String packName;

    public ExportPrepareCommand(LibmanTool context, Set<Compound> compounds, String packName) {
        super(false, false);
        this.context = Preconditions.checkNotNull(context);
        this.compounds = Preconditions.checkNotNull(compounds);
        this.packName = Preconditions.checkNotNull(packName);
    }

    /** @return the summary text of an export of that many compounds, some left out */
    public static String summarize(int exported, int skipped) {
        // Plural when exported is not 1, so 0 and 2 both read as plural; the skipped line appears
        // only when skipped is above 0 and is plural above 1.
        String msg = LibManResources.printf(LibManResources.pluralize(LibManResources.exportCompNumExportedFinishedDialogText$,
            exported != 1), exported);
        if (skipped > 0) {
            msg += "\n\n" + LibManResources.printf(LibManResources.pluralize(LibManResources.exportCompNumSkippedFinishedDialogText$,
                skipped > 1), skipped);
        }
        return msg;
    }

    @Override
    public void run() {
        super.run();
        // A one-element array lets the FX lambda hand its result back; runAndWait makes sure it is
        // set before the next line reads it.
        final Path[] target = new Path[1];
        FxThreads.runAndWait(() -> {
            final FileChooserHelper chooser = new FileChooserHelper(context.getUserDirectories(), packName + ".pack");
            chooser.getExtensionFilters().add(FileChooserHelper.packFilter);
            chooser.setSelectedFilter(FileChooserHelper.packFilter);
            target[0] = chooser.chooseSaveFile(context.getStage());
            // Declining to overwrite clears the choice, which cancels the task below.
            if (target[0] != null && !CompFiles.confirmOverwrite(context.getStage(), new Path[] {target[0]})) {
                target[0] = null;
            }
        });
        setCancelled(target[0] == null);
        if (isCancelled()) {
            return;
        }
        final DelayedWindow dialog = DelayedWindow.create(LibManResources.exportCompDelayDialogText$, context.getStage(),
            DelayedWindow.CloseMode.STOP, true);
        final List<bratenia.ccma.compound.Compound> loaded = new ArrayList<>();
        final boolean written;
        try {
            // Each compound visited moves the gauge by one, found or not, so the gauge reaches its
            // bound when the loop ends without a stop.
            final BoundedCounter counter = new BoundedCounter(dialog.getGauge(), compounds.size());
            final LibraryDatabase db = LibraryDatabase.getInstance();
            for (Compound key : compounds) {
                if (dialog.getCancelToken().isStopped()) {
                    break;
                }
                // Compounds that the database lacks are left out and later counted as skipped.
                final bratenia.ccma.compound.Compound c = db.hasCompound(key) ? db.loadCompound(key) : null;
                if (c != null) {
                    loaded.add(c);
                }
                counter.increment();
            }
            // Short-circuit: a stop during loading means the pack file is never written, and the
            // failure message follows.
            written = !dialog.getCancelToken().isStopped()
                && PackFile.writePackFile(target[0], packName, loaded, loaded.size(), false, dialog.getCancelToken(), dialog.getGauge());
        } finally {
            // Closed in finally so that an exception while loading or writing still removes the
            // dialog.
            dialog.close();
        }
        setCancelled(!written);
        // With 10 compounds chosen and 8 loaded, this is summarize(8, 2).
        final String msg = written ? summarize(loaded.size(), compounds.size() - loaded.size())
            : LibManResources.printf(LibManResources.exportCompPackFailedDialogText$, target[0].getFileName());
        FxThreads.runLater(() -> MessageDialog.showOk(context.getStage(), msg, LibManResources.exportCompFinishedDialogSummary$,
            written ? MessageDialog.INFO_ICON : MessageDialog.WARNING_ICON, true));
    }
}
