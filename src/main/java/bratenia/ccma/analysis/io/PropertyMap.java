package bratenia.ccma.analysis.io;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values read from a legacy CNX analysis. Values put are staged until {@link #flush()}
 * publishes them, so readers never see a half-loaded set.
 */
final class PropertyMap {
    private final Map<String, Object> staged = new LinkedHashMap<>();
    private Map<String, Object> published = Collections.emptyMap();

    void put(String key, Object value) {
        staged.put(key, value);
    }

    /** Drops the staged and the published values. */
    void clear() {
        staged.clear();
        published = Collections.emptyMap();
    }

    /** Publishes the staged values. */
    void flush() {
        published = Collections.unmodifiableMap(new LinkedHashMap<>(staged));
    }

    /** @return the published value, or null */
    Object get(String key) {
        return published.get(key);
    }

    Map<String, Object> asMap() {
        return published;
    }
}
