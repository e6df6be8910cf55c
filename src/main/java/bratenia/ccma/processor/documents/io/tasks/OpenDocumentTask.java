package bratenia.ccma.processor.documents.io.tasks;

import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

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
        FxThreads.runAndWait(() -> document.restoreInto(processor.getProcessorSettings()));
    }
}
