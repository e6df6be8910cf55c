package bratenia.ccma.application.commands.documents;

import bratenia.ccma.application.command.document.FileDocument;

import java.util.Map;

/** A request to open a Customizer document. */
public final class CustomizerDocument extends FileDocument {
    public CustomizerDocument(Map<String, ?> properties) {
        super(properties);
    }
}
