package bratenia.ccma.application.commands.documents;

import bratenia.ccma.application.command.document.FileDocument;

import java.util.Map;

/** A request to open a Simulator document. */
public final class SimulatorDocument extends FileDocument {
    public SimulatorDocument(Map<String, ?> properties) {
        super(properties);
    }
}
