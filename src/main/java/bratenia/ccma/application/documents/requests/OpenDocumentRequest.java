package bratenia.ccma.application.documents.requests;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/**
 * A request to open files in a module, such as the files given on the command line or dropped on
 * the launcher.
 */
public class OpenDocumentRequest extends DocumentBase {
    public static final String PATHS = "opened.files";

    public OpenDocumentRequest(Path... paths) {
        super(ImmutableMap.of(PATHS, paths.clone(), OPENED_FILE, paths.length > 0 ? paths[0] : ""));
    }

    /** @return the files to open, never null */
    public Path[] getPaths() {
        return ((Path[]) get(PATHS)).clone();
    }
}
