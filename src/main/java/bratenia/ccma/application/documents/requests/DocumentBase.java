package bratenia.ccma.application.documents.requests;

import bratenia.ccma.application.documents.imports.ImportInfo;
import bratenia.ccma.document.state.DocumentState;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

/**
 * A request to open a document in a module, described by named properties such as
 * {@code opened.file} (the file to open), {@code save.needed} or {@code delete.opened.file}.
 */
public class DocumentBase implements ImportInfo {
    public static final String OPENED_FILE = "opened.file";

    private final Map<String, Object> properties;

    public DocumentBase(Map<String, ?> properties) {
        this.properties = properties == null ? ImmutableMap.of() : ImmutableMap.copyOf(properties);
    }

    public Object get(String key) { return properties.get(key); }

    public Map<String, Object> getProperties() { return properties; }

    /** The file to open, or null. */
    public Path getPath() {
        Object path = properties.get(OPENED_FILE);
        return path instanceof Path ? (Path) path : null;
    }

    public boolean hasPath() { return getPath() != null; }

    /**
     * For a restored session, once the opened copy is the state's document: makes it a document of
     * the file it was saved for ({@code document.file}), unsaved as {@code save.needed} says, and
     * deletes the copy ({@code delete.opened.file}). Runs on the JavaFX thread.
     */
    public void restoreInto(DocumentState state) {
        if (get("document.file") instanceof DocumentState.DocumentFile) {
            state.setFile((DocumentState.DocumentFile) get("document.file"));
            state.setDirty(Boolean.TRUE.equals(get("save.needed")));
        }
        if (Boolean.TRUE.equals(get("delete.opened.file")))
            getPath().toFile().delete();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + properties; }
}
