package bratenia.ccma.application.autosave;

import java.nio.file.Path;

/**
 * Decides whether a file may be stored in, or taken from, the autosave cache.
 */
public interface FileFilter {

    boolean accepts(Path file);

    default boolean apply(Path file) {
        return accepts(file);
    }
}
