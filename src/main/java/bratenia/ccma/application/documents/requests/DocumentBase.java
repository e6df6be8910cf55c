package bratenia.ccma.application.documents.requests;

import bratenia.ccma.application.documents.imports.ImportInfo;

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

    @Override
    public String toString() { return getClass().getSimpleName() + properties; }
}
