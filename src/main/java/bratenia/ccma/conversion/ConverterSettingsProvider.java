package bratenia.ccma.conversion;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Names the CNX file a converted source is written to. A source with an extension gives its base
 * name; a vendor file without one (such as {@code fid} or {@code 1r}) is named after its folder.
 */
public final class ConverterSettingsProvider {

    public static final String CNX_EXTENSION = ".cnx";

    private ConverterSettingsProvider() {
    }

    /** @return the CNX file name (no folder) for the given source */
    public static Path toCnxFileName(Path source) {
        return splitPath(source)[0];
    }

    /**
     * @return two paths: the CNX file name for the source, and the folder that name was taken
     * from, which is the source's folder or, for a source without extension, that folder's parent
     */
    public static Path[] splitPath(Path source) {
        Preconditions.checkNotNull(source);
        final Path abs = source.toAbsolutePath().normalize();
        final String name = abs.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        Path folder = abs.getParent();
        String base;
        if (dot > 0) {
            base = name.substring(0, dot);
        } else if (folder != null && folder.getFileName() != null) {
            base = folder.getFileName().toString();
            folder = folder.getParent();
        } else {
            base = name;
        }
        return new Path[] { Paths.get(base + CNX_EXTENSION), folder };
    }
}
