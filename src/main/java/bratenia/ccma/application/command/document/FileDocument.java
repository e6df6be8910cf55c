package bratenia.ccma.application.command.document;

import bratenia.ccma.application.documents.requests.DocumentBase;

import java.nio.file.Path;
import java.util.Map;

/** A request to open a document that is (or will be) a file. */
public class FileDocument extends DocumentBase {
    public FileDocument(Map<String, ?> properties) {
        super(properties);
    }

    public FileDocument(Path path) {
        super(path == null ? null : java.util.Collections.singletonMap(OPENED_FILE, path));
    }

    /** True when the document opens over the overlays already shown instead of replacing them. */
    public boolean retainsOverlays() {
        return Boolean.TRUE.equals(get("preserve.overlays"));
    }
}
