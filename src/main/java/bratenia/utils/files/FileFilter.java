/*
 * Implements PathMatcher by comparing the lower-cased file name (the last path element only)
 * against extensions that are normalized once in the constructor.
 */
package bratenia.utils.files;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Locale;

/**
 * Matches files whose name ends in one of the given extensions (such as ".cnx"), ignoring case.
 */
public class FileFilter implements PathMatcher {
    private final String[] extensions;

    public FileFilter(String... extensions) {
        Preconditions.checkArgument(extensions != null && extensions.length > 0, "no extension given");
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].toLowerCase(Locale.ROOT);
            // "CNX" and ".cnx" both become ".cnx", so callers may give extensions with or without
            // the dot.
            this.extensions[i] = ext.startsWith(".") ? ext : "." + ext;
        }
    }

    @Override
    public boolean matches(Path path) {
        // A null path, or one with no name such as a root, matches nothing.
        Path name = path == null ? null : path.getFileName();
        if (name != null) {
            String text = name.toString().toLowerCase(Locale.ROOT);
            for (String ext : extensions) {
                // The length test rejects a name that is only the extension, such as ".cnx".
                if (text.endsWith(ext) && text.length() > ext.length()) {
                    return true;
                }
            }
        }
        return false;
    }
}
