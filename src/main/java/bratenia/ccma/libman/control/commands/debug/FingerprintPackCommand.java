/*
 * Lets the user pick a pack file and shows its fingerprint UUID along with the reference data
 * found for it. The file is chosen on the thread that runs the task. The lookup runs on a named
 * background thread, and FxThreads.runLater hands the result dialog back to the FX thread.
 */
package bratenia.ccma.libman.control.commands.debug;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.legacyuuid.LegacyUuidInfo;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Debug: shows the fingerprint (the UUID that identifies its compounds) of a chosen pack file, and
 * the reference pack it stands for, if any.
 */
public final class FingerprintPackCommand extends AbstractTask {
    private final LibmanTool context;

    public FingerprintPackCommand(LibmanTool context) {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        final FileChooserHelper chooser = new FileChooserHelper(context.getUserDirectories());
        chooser.getExtensionFilters().add(FileChooserHelper.packFilter);
        chooser.setSelectedFilter(FileChooserHelper.packFilter);
        final Path pack = chooser.chooseOpenFile(context.getStage());
        // If no file is chosen, the task is marked cancelled and nothing else happens.
        setCancelled(pack == null);
        if (pack != null) {
            new NamedThread("libman-fingerprint", () -> {
                final UUID print = LegacyUuids.uuidForPackPath(pack);
                // A null UUID skips the reference lookup, so info is null too.
                final LegacyUuidInfo info = print == null ? null : LegacyUuidInfo.fromUuid(print);
                // Without reference info the third argument is "-"; otherwise it is the frequency,
                // then " MHz, ", then the major value.
                final String text = LibManResources.printf(LibManResources.debugFingerprintResult$,
                    pack.getFileName(), print, info == null ? "-" : info.frequency() + " MHz, " + info.major());
                // The dialog is built on the FX thread, since this lambda runs on the background
                // thread.
                FxThreads.runLater(() -> MessageDialog.showInfo(context.getStage(), text, LibManResources.debugMenuName$, true));
            }).start();
        }
    }
}
