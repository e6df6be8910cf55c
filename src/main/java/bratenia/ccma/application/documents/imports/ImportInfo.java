package bratenia.ccma.application.documents.imports;

import bratenia.ccma.filechooser.FileType;

import java.nio.file.Path;

/**
 * What to import into a module: the file ({@code opened.file}, or none to ask the user) and the
 * options of the request, such as {@code preserve.zoom} and {@code preserve.overlays}.
 */
public interface ImportInfo
{
    /** @return the file to import, or null when the user picks one */
    Path getPath();

    /** @return the value of a named option of the request, or null */
    Object get(String key);

    /** @return whether this imports a compound from another format: a .cca or .xss file, or one the user picks */
    default boolean isCompoundImport()
    {
        final Path path = getPath();
        return path == null || FileType.CCA.matches(path) || FileType.XSS.matches(path);
    }

    /** @return whether the zoom of the current document is kept */
    default boolean isPreserveZoom()
    {
        return Boolean.TRUE.equals(get("preserve.zoom"));
    }

    /** @return whether the overlays of the current document are kept */
    default boolean isPreserveOverlays()
    {
        return Boolean.TRUE.equals(get("preserve.overlays"));
    }
}
