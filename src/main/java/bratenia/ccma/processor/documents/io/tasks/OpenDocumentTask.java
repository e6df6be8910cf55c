package bratenia.ccma.processor.documents.io.tasks;

import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens the document of a request to the processor: the spectrum file it names, then, for a
 * restored session, the document file it belongs to ({@code document.file}), whether it still
 * needs saving ({@code save.needed}) and whether the opened file was a temporary copy to delete
 * ({@code delete.opened.file}).
 */
public final class OpenDocumentTask extends AbstractTask {

    private final ProcessorController processor;
    private final ProcessorDocument document;

    public OpenDocumentTask(ProcessorController processor, ProcessorDocument document) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
        this.document = Preconditions.checkNotNull(document);
    }

    @Override
    public void run() {
        super.run();
        final Path path = document.getPath();
        if (path == null) {
            setCancelled(true);
            return;
        }
        final OpenFileCommand open = new OpenFileCommand(processor, new Arguments(ImmutableMap.of("opened.file", path)));
        open.run();
        if (open.isCancelled()) {
            setCancelled(true);
            return;
        }
        final Object documentFile = document.get("document.file");
        final boolean saveNeeded = Boolean.TRUE.equals(document.get("save.needed"));
        FxThreads.runAndWait(() -> {
            if (documentFile instanceof DocumentState.DocumentFile) {
                processor.getProcessorSettings().setFile((DocumentState.DocumentFile) documentFile);
            }
            processor.getProcessorSettings().setDirty(saveNeeded);
        });
        if (Boolean.TRUE.equals(document.get("delete.opened.file"))) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                Log.logWithCause("Could not delete " + path, e);
            }
        }
    }
}
