package bratenia.ccma.application.io.source;

import bratenia.ccma.application.command.document.FileDocument;

import java.nio.file.Path;

/**
 * A document request for one file, as picked from a recent-files menu.
 */
public class PathSource extends FileDocument
{
    public PathSource(final Path path)
    {
        super(path);
    }
}
