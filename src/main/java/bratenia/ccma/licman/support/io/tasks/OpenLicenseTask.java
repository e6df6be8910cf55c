/*
 * Reads the licence at the document's path on the task's thread. Then, on the FX thread, it either
 * shows an error or puts the licence, its file and an unmodified state into the module's licence
 * data.
 */
package bratenia.ccma.licman.support.io.tasks;

import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.core.io.license.LicenseReader;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.license2.License;
import bratenia.ccma.licman.LicmanResources;
import bratenia.ccma.licman.LicmanModule;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Path;

/** Reads a licence file into the licence manager. */
public final class OpenLicenseTask extends AbstractTask {
    private final LicmanModule module;
    private final FileDocument document;

    public OpenLicenseTask(LicmanModule module, FileDocument document) {
        super(false, false);
        this.module = module;
        this.document = document;
    }

    @Override
    public void run() {
        super.run();
        Path file = document.getPath();
        // A document without a path skips the read, and a null licence from either case counts as
        // a failure.
        License license = file == null ? null : new LicenseReader().read(file);
        FxThreads.runOnFxThread(() -> {
            if (license == null) {
                // The message names the file, which is null when the document had no path.
                MessageDialog.showOk(module.getStage(), LicmanResources.printf(LicmanResources.licmanOpenFailedText$, file), LicmanResources.licmanOpenActionName$,
                        MessageDialog.ERROR_ICON, true);
            } else {
                module.getLicenseData().setLicense(license);
                module.getLicenseData().setFile(new DocumentFile(file, false));
                // Cleared last, so the freshly opened licence counts as unmodified.
                module.getLicenseData().setDirty(false);
            }
        });
    }
}
