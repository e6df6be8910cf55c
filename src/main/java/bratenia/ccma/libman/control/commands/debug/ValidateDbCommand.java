/*
 * Counts unreadable compounds on a background thread. It lists every compound key and tries to
 * load each one, then shows the total, the failures and the number of compound sets in a dialog on
 * the FX thread.
 */
package bratenia.ccma.libman.control.commands.debug;

import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

/**
 * Debug: reads every compound of the library database back and reports how many could not be read.
 */
public final class ValidateDbCommand extends AbstractTask {
    private final LibmanTool context;

    public ValidateDbCommand(LibmanTool context) {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        new NamedThread("libman-validate-db", () -> {
            final LibraryDatabase db = LibraryDatabase.getInstance();
            final CompoundKey[] keys = db.listCompounds();
            int failed = 0;
            // A null key list is walked as empty and reported as zero compounds.
            for (CompoundKey key : keys == null ? new CompoundKey[0] : keys) {
                // A null load counts as a failure; for example, 120 keys with 3 null loads report
                // 120 and 3.
                if (db.loadCompound(key) == null) {
                    failed++;
                }
            }
            final String text = LibManResources.printf(LibManResources.debugValidateDbResult$,
                keys == null ? 0 : keys.length, failed, db.listCompoundSetIds().length);
            FxThreads.runLater(() -> MessageDialog.showInfo(context.getStage(), text, LibManResources.debugMenuName$, true));
        }).start();
    }
}
