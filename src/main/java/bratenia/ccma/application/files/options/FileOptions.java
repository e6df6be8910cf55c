package bratenia.ccma.application.files.options;

import bratenia.ccma.application.command.document.FileDocument;

import java.util.Map;

/**
 * The options of opening a file ({@code opened.file}, {@code preserve.zoom},
 * {@code preserve.overlays}, ...), as a document request of their own.
 */
public class FileOptions extends FileDocument
{
    public FileOptions(final Map<String, ?> options)
    {
        super(options);
    }
}
