package bratenia.ccma.application.commands.documents;

import bratenia.ccma.application.command.document.FileDocument;

import java.util.Map;

/** A request to open a Profiler document. */
public final class ProfilerDocument extends FileDocument {
    public ProfilerDocument(Map<String, ?> properties) {
        super(properties);
    }
}
