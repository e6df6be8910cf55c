/*
 * Sends the selected library compounds to the Compound Builder, one file per compound. The
 * constructor turns each given object into a CompoundKey; run cancels on an empty list and
 * otherwise starts a named background thread. That thread writes the compound files into one new
 * temporary folder and posts, for each file written, an FX call that shows it in the Compound
 * Builder.
 */
package bratenia.ccma.libman.control.commands;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Send to Compound Builder: writes each selected library compound to a compound file in a temporary
 * folder and opens it in the Compound Builder. The Library Manager offers it only while the
 * Compound Builder is activated.
 */
public final class SendToCompoundBuilderCommand extends AbstractTask {
    private final LibmanTool context;
    private final List<CompoundKey> keys = new ArrayList<>();

    public SendToCompoundBuilderCommand(LibmanTool context, Set compounds) {
        super(true, false);
        this.context = Preconditions.checkNotNull(context);
        for (Object c : compounds) {
            // A Compound2 gives its key, and any other element is cast to CompoundKey, so an
            // element of another type throws ClassCastException here.
            keys.add(c instanceof Compound2 ? ((Compound2) c).getKey() : (CompoundKey) c);
        }
    }

    @Override
    public void run() {
        super.run();
        // An empty key list marks the task cancelled, and nothing is written or opened.
        setCancelled(keys.isEmpty());
        if (!isCancelled()) {
            new NamedThread("libman-send-to-builder", this::send).start();
        }
    }

    private void send() {
        try {
            final Path folder = Files.createTempDirectory("libman-send");
            for (CompoundKey key : keys) {
                final Object compound = LibraryDatabase.getInstance().loadCompound(key);
                // Each file is named after the key's UUID with the .xcpd extension, all in the one
                // folder made for this run.
                final Path file = folder.resolve(key.getUuid() + ".xcpd");
                // A compound that does not load, or whose export returns false, is skipped with no
                // message, so 3 keys with one failure open 2 documents.
                if (compound != null && new CompExporter().exportTo(compound, file)) {
                    // Posted to the FX thread once per file, so each written compound gets its own
                    // show call.
                    FxThreads.runLater(() -> ActivationDialogs.getInstance()
                        .show(ModuleId.CUSTOMIZER, new FileDocument(file), MainWindow::new));
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop; compounds already sent stay open, and the rest are
            // only logged.
            Log.logWithCause("Could not send compounds to the Compound Builder", e);
        }
    }
}
