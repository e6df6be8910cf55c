package bratenia.ccma.application.commands.documents;

import bratenia.ccma.application.command.document.FileDocument;

import java.nio.file.Path;
import java.util.Map;

/** A request to open a spectrum in the Processor. */
public final class ProcessorDocument extends FileDocument {
    public ProcessorDocument(Map<String, ?> properties) {
        super(properties);
    }

    public ProcessorDocument(Path path) {
        super(path);
    }
}
