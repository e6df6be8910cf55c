package bratenia.ccma.application.documents.handles;

import bratenia.ccma.application.command.document.FileDocument;

import java.nio.file.Path;

/**
 * A request to open a reference card file in the reference card editor.
 */
public class RefCardHandle extends FileDocument {
    public RefCardHandle(Path refCard) {
        super(refCard);
    }
}
